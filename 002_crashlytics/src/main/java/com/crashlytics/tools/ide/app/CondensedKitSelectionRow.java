/*
 * Builds one horizontal row for a kit, from left to right: a fixed 29x29 icon, the kit name above
 * a shortened description with a "Learn more..." link, and a status button. The constructor
 * creates the widgets, wraps each group in a vertical sub-panel, and wires the button to the
 * KitController. `_status` holds the current KitStatus. refreshStatus changes only the button
 * label through getStatusText, and setEnabled passes the enabled flag on to the title, description
 * and button.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.FlatButtonUi;
import com.jidesoft.swing.JideBoxLayout;
import com.crashlytics.swing.UIConstantsLabs;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitStatus;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

@SuppressWarnings("serial")
public class CondensedKitSelectionRow extends JPanel implements KitSelectionRow {

  public static final int ROW_WIDTH = UiConstants.APP_CONTENTS_WIDTH_WIDE - 15;

  private static final int BORDER_SIZE = 2;
  private static final int BORDER_COLOR = 0x08FFFFFF;

  private static final int IMAGE_HEIGHT = 29;
  private static final int BUTTON_HEIGHT = 29;

  private static final int IMAGE_WIDTH = 29;
  private static final int BUTTON_WIDTH = 66;
  /**
   * Width left for the text column after the button and image columns, which is ROW_WIDTH - 66 -
   * 29 = ROW_WIDTH - 95.
   */
  private static final int DESCRIPTION_WIDTH = ROW_WIDTH - BUTTON_WIDTH - IMAGE_WIDTH;

  protected final Kit _kit;
  private final KitController _rowController;
  private final Component _descriptionPane;
  private final JButton _statusButton;
  private final Optional<JComponent> _imagePane;
  private final Component _titlePane;
  private final JPanel _statusPanel;
  private KitStatus _status;
  private JPanel _kitDescriptionPanel;

  public CondensedKitSelectionRow(Kit kit, KitStatus kitStatus, KitController controller) {
    _kit = kit;
    _status = kitStatus;
    _rowController = controller;
    _descriptionPane = createDescriptionTextPane(_kit.getDescription().or(""),
        _kit.getLearnMoreUrl(), DESCRIPTION_WIDTH);
    _statusButton = createButton(getStatusText(_status), BUTTON_WIDTH, BUTTON_HEIGHT);
    // createButton sets only the minimum size. Setting the preferred size as well keeps the button
    // at 66x29, because it is added with the "fix" constraint.
    _statusButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
    _imagePane = createImage(_kit.getImagePath());
    _titlePane = createLabel(_kit.getPrettyName(), UiConstants.COLOR_TEXT_PRIMARY,
        UiConstants.KIT_NAME_FONT);

    _statusButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The controller receives the row itself, typed as a KitSelectionRow, together with its
        // kit, not the button that was clicked.
        _rowController.onKitAction(CondensedKitSelectionRow.this, _kit);
      }
    });

    // Axis 0 is the horizontal axis, and the three sub-panels built below use axis 1, which is
    // vertical. Components added with "fix" keep their preferred size, and the order of add calls
    // is their left-to-right order.
    setLayout(new JideBoxLayout(this, 0, 0));
    setOpaque(false);
    add(createImagePanel(_imagePane), "fix");
    _kitDescriptionPanel = createDescriptionPanel(_titlePane, _descriptionPane);
    _statusPanel = createStatusPanel(_statusButton);
    add(_kitDescriptionPanel, "fix");
    add(_statusPanel, "fix");
    // The outer border draws a 2-pixel line only along the bottom edge. The inner empty border
    // adds 12 pixels of space above and below the row's contents.
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, BORDER_SIZE, 0, new Color(BORDER_COLOR, true)),
        BorderFactory.createEmptyBorder(12, 0, 12, 0)));
  }

  @Override
  public Kit getKit() {
    return _kit;
  }

  @Override
  public void refreshStatus(KitStatus newStatus) {
    // Only the button label changes. The row is not revalidated, so a longer label must still fit
    // in the 66-pixel button.
    _status = newStatus;
    _statusButton.setText(getStatusText(_status));
  }

  @Override
  public KitStatus getStatus() {
    return _status;
  }

  @Override
  public void displayKitActionView(boolean enable) {
    // Container.add first removes a component from its current parent. Adding the status panel
    // again therefore leaves one copy, placed at the end of the row.
    add(_statusPanel, "fix");
    this.setEnabled(enable);
    this.revalidate();
    this.repaint();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    _descriptionPane.setEnabled(enabled);
    _titlePane.setEnabled(enabled);
    _statusButton.setEnabled(enabled);
  }

  private static JPanel createStatusPanel(Component statusButton) {
    JPanel actionButtonPanel = createJideBoxPanel(1, 0);
    actionButtonPanel.add(statusButton, "fix");
    return actionButtonPanel;
  }

  private static JPanel createDescriptionPanel(Component titlePane, Component descriptionPane) {
    JPanel descriptionPanel = createJideBoxPanel(1, 0);
    descriptionPanel.add(titlePane, "fix");
    descriptionPanel.add(descriptionPane, "fix");
    return descriptionPanel;
  }

  private static JPanel createImagePanel(Optional<JComponent> image) {
    JPanel imagePanel = createJideBoxPanel(1, 0);
    imagePanel.add(createImageWrapper(image), "fix");
    // Apply a bit more padding to the right of the image than to the left.
    imagePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
    return imagePanel;
  }

  private static JPanel createJideBoxPanel(int axis, int padding) {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new JideBoxLayout(panel, axis, padding));
    return panel;
  }

  private static Component createDescriptionTextPane(String description, Optional<String> url,
      int width) {
    JTextPane textHolder = BrowserPane.buildLinkWithEllipsis(description, "Learn more...", url, 37);
    textHolder.setEditable(false);
    textHolder.setOpaque(false);
    // Replaces the text cursor that a JTextPane shows by default, so the non-editable description
    // does not look like an input field.
    textHolder.setCursor(Cursor.getDefaultCursor());
    textHolder.setPreferredSize(new Dimension(width, 1));
    // The maximum size matches the preferred size, so the layout cannot widen the text beyond
    // DESCRIPTION_WIDTH.
    textHolder.setMaximumSize(new Dimension(width, 1));
    textHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
    return textHolder;
  }

  private static Component createImageWrapper(Optional<JComponent> image) {
    // Wrapper class to make sure image does not expand
    JPanel imageHolder = new JPanel();
    // Manual layout for centering.
    imageHolder.setLayout(null);
    imageHolder.setOpaque(false);
    imageHolder.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    imageHolder.setMaximumSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    // With no image, the 29x29 holder is still returned empty. The name and description columns
    // therefore start at the same x position in every row.
    if (image.isPresent()) {
      imageHolder.add(image.get());
    }

    return imageHolder;
  }

  /**
   * Creates an Image based on the filename provided. If no filename is given, nothing is
   * returned.
   */
  private static Optional<JComponent> createImage(Optional<String> filename) {
    if (!filename.isPresent()) {
      return Optional.absent();
    }

    JLabel image = new JLabel();
    ImageIcon imageIcon = Resources.createIcon(filename.get());
    image.setIcon(imageIcon);
    // Using the same icon for the disabled state stops Swing from greying the image when the row
    // is disabled.
    image.setDisabledIcon(imageIcon);

    // Set location based on difference in height left in bounding box after image is added
    // This improves centering for non square images.
    int imageX = (IMAGE_WIDTH - imageIcon.getIconWidth()) / 2;
    // Centers the icon inside the 29x29 box using integer division. For example, a 20x29 icon
    // gives imageX = (29-20)/2 = 4 and imageY = 0.
    int imageY = (IMAGE_HEIGHT - imageIcon.getIconHeight()) / 2;
    image.setLocation(imageX, imageY);
    // The holder has a null layout, so nothing sizes this label for it. Without this call the
    // label would stay 0x0 and would not appear.
    image.setSize(image.getPreferredSize());
    return Optional.of((JComponent) image);
  }

  private static JButton createButton(String text, int width, int height) {
    JButton button = new JButton();
    button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
    button.setUI(new FlatButtonUi(3, 1));
    button.setText(text);
    button.setMinimumSize(new Dimension(width, height));
    button.setForeground(UIConstantsLabs.BUTTON_NORMAL_COLOR);
    return button;
  }

  /**
   * Creates an Jlabel with the specified properties
   *
   * @param caption for the label
   * @param color of the label
   * @param font for the label
   */
  private static JLabel createLabel(String caption, Color color, Font font) {
    JLabel label = new JLabel(caption);
    label.setVerticalTextPosition(JLabel.TOP);
    label.setForeground(color);
    label.setFont(font);
    return label;
  }

  private static String getStatusText(KitStatus status) {
    // NEW and any status not listed here fall through to the "new" text. A null status throws a
    // NullPointerException at this switch.
    switch (status) {
      case PENDING:
        return TextResource.KitSelectionRow_pendingStatus;
      case INSTALLED:
        return TextResource.KitSelectionRow_installedStatus;
      case DETECTING:
        return TextResource.KitSelectionRow_detectingStatus;
      case REQUIRES_UPGRADE:
        return TextResource.KitSelectionRow_upgradeStatus;
      case UPDATE:
        return TextResource.KitSelectionRow_updateStatus;
      case NEW:
      default:
        return TextResource.KitSelectionRow_newStatus;
    }
  }
}
