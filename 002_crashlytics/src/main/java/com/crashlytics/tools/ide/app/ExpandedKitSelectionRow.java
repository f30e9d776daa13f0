/*
 * Builds one horizontal row that shows a kit: a fixed 90x86 framed image on the left, a padding
 * strut, a column with the title and description that takes the leftover width, and a status
 * button on the right. The constructor builds each child with the static helpers and then lays
 * them out with a JideBoxLayout on the X axis. Clicking the button passes the row and its kit to
 * the KitController, which can then call refreshStatus or displayKitActionView on the same row.
 * The mutable status is the state shared by getStatus, refreshStatus and the button label.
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
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

/**
 * An expanded representation of one row of the kit selection modal.
 */
public class ExpandedKitSelectionRow extends JPanel
    implements KitSelectionRow
{
  //==============================================================================================
  // Static Variables
  //==============================================================================================

  public static final int ROW_HEIGHT = 88; // px

  /**
   * The row spans the full app content width, so the three columns share
   * UiConstants.APP_CONTENTS_WIDTH.
   */
  public static final int ROW_WIDTH = UiConstants.APP_CONTENTS_WIDTH;

  private static final int PADDING = 8; // px

  private static final int IMAGE_BORDER_THICKNESS = 1; // px

  private static final int IMAGE_HEIGHT = 86; // px

  private static final int BUTTON_HEIGHT = 29; // px

  private static final int IMAGE_WIDTH = 90; // px

  private static final int BUTTON_WIDTH = 66; // px

  /**
   * Width left for the description after the button, the image and one padding strut. For a
   * content width W this is W - 66 - 90 - 8 = W - 164 px. It is used only as a preferred width,
   * because the description panel is added with VARY.
   */
  private static final int DESCRIPTION_WIDTH = ROW_WIDTH - BUTTON_WIDTH - IMAGE_WIDTH - PADDING;

  //==============================================================================================
  // Instance Variables
  //==============================================================================================

  private final KitController _rowController;

  /**
   * Protected, so subclasses can read the kit directly; it never changes after construction.
   */
  protected final Kit _kit;

  //----------------------------------------------------------------------------------------------

  // Key display area
  private final Component _descriptionPane;

  // Action area
  private final JButton _statusButton;

  //----------------------------------------------------------------------------------------------

  private final Optional<JComponent> _imagePane;

  private final Component _titlePane;

  private final JPanel _statusPanel;

  /**
   * Starts as the constructor's status and is replaced by each refreshStatus call; the button
   * label is always derived from it.
   */
  private KitStatus _status;

  /**
   * Kept as a field so displayKitActionView can add it to the row again.
   */
  private JPanel _kitDescriptionPanel;

  //==============================================================================================
  // Constructor
  //==============================================================================================

  /**
   * Create a new row to display the supplied kit.
   *
   * @param kit        Kit to represent; must not be <code>null</code>
   * @param kitStatus  Status of the kit; must not be <code>null</code>
   */
  public ExpandedKitSelectionRow(Kit kit, KitStatus kitStatus, KitController controller)
  {
    // The fields are assigned before any helper runs, because getStatusText reads _status and the
    // button listener reads _rowController.
    _kit = kit;
    _status = kitStatus;
    _rowController = controller;

    //--------------------------------------------------------------------------------------------

    _descriptionPane = createDescriptionTextPane(_kit.getDescription().or(""),
      _kit.getLearnMoreUrl(), DESCRIPTION_WIDTH);
    // getStatusText switches on the enum, so a null kitStatus throws NullPointerException here.
    _statusButton = createButton(getStatusText(_status), BUTTON_WIDTH, BUTTON_HEIGHT);
    // createButton sets only a minimum size; the preferred size here gives the layout a concrete
    // 66x29 to honour.
    _statusButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));

    // Absent when the kit has no image path; in that case the wrapper shows an empty framed box.
    _imagePane = createImage(_kit.getImagePath());
    _titlePane = createLabel(_kit.getPrettyName(), UiConstants.COLOR_TEXT_PRIMARY, UiConstants.KIT_NAME_FONT);

    // The listener passes this row as well as the kit, so the controller can update this row in
    // place.
    _statusButton.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        _rowController.onKitAction(ExpandedKitSelectionRow.this, _kit);
      }
    });

    //--------------------------------------------------------------------------------------------

    setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0));
    // Non-opaque so the parent's background shows through the gaps between the columns.
    setOpaque(false);

    // IMAGE
    add(createImagePanel(_imagePane), JideBoxLayout.FIX);

    // PADDING
    add(Box.createHorizontalStrut(PADDING));

    // KIT DESCRIPTION
    _kitDescriptionPanel = createDescriptionPanel(_titlePane, _descriptionPane);

    // STATUS
    _statusPanel = createStatusPanel(_statusButton);

    // The description panel is added with VARY so it absorbs the width left after the fixed image
    // and strut; the status panel is FLEXIBLE.
    add(_kitDescriptionPanel, JideBoxLayout.VARY);
    add(_statusPanel, JideBoxLayout.FLEXIBLE);
  }

  //==============================================================================================
  // Instance Methods
  //==============================================================================================

  /*-[ KitSelectionRow ]-----------------------------------------------------*/

  /** {@inheritDoc} */
  @Override
  public Kit getKit()
  {
    return _kit;
  }

  /** {@inheritDoc} */
  @Override
  public void refreshStatus(KitStatus newStatus){
    // Only the stored status and the button text change; the enabled state and the layout of the
    // other children are left as they are.
    _status = newStatus;
    _statusButton.setText(getStatusText(_status));
  }

  /** {@inheritDoc} */
  @Override
  public KitStatus getStatus(){
    return _status;
  }

  /** {@inheritDoc} */
  @Override
  public void displayKitActionView(boolean enable)
  {
    // Container.add removes a child that is already present before appending it again, so these
    // calls move both panels to the end in the same order rather than duplicating them.
    add(_kitDescriptionPanel, JideBoxLayout.VARY);
    add(_statusPanel, JideBoxLayout.FLEXIBLE);

    // This goes through the override below, so the title, the description and the button follow
    // the row's enabled state.
    setEnabled(enable);

    // The children were just re-added, so revalidate and repaint are needed for the change to
    // show.
    revalidate();
    repaint();
  }

  /** {@inheritDoc} */
  @Override
  public void setEnabled(boolean enabled)
  {
    // The image pane is not touched; createImage gives it the same icon for the disabled state, so
    // it looks the same either way.
    super.setEnabled(enabled);
    _descriptionPane.setEnabled(enabled);
    _titlePane.setEnabled(enabled);
    _statusButton.setEnabled(enabled);
  }

  //==============================================================================================
  // Static Methods
  //==============================================================================================

  private static JPanel createStatusPanel(Component statusButton)
  {
    // The button sits alone in a vertical box with the FIX constraint, so the row sizes this panel
    // rather than the button itself.
    JPanel actionButtonPanel = createJideBoxPanel(JideBoxLayout.Y_AXIS, 0);
    actionButtonPanel.add(statusButton, JideBoxLayout.FIX);
    return actionButtonPanel;
  }

  //----------------------------------------------------------------------------------------------

  private static JPanel createDescriptionPanel(Component titlePane, Component descriptionPane)
  {
    // There is a 3 px gap between title and description; the title keeps its size (FIX) and the
    // description takes the remaining height (VARY).
    JPanel descriptionPanel = createJideBoxPanel(JideBoxLayout.Y_AXIS, 3);
    descriptionPanel.add(titlePane, JideBoxLayout.FIX);
    descriptionPanel.add(descriptionPane, JideBoxLayout.VARY);
    return descriptionPanel;
  }

  //----------------------------------------------------------------------------------------------

  private static JPanel createImagePanel(Optional<JComponent> image)
  {
    // The vertical glue below the frame takes any extra height, keeping the image at the top of
    // the row.
    JPanel imagePanel = createJideBoxPanel(JideBoxLayout.Y_AXIS, 0);
    imagePanel.add(createImageWrapper(image), JideBoxLayout.FIX);
    imagePanel.add(Box.createVerticalGlue(), JideBoxLayout.VARY);
    return imagePanel;
  }

  //----------------------------------------------------------------------------------------------

  private static JPanel createJideBoxPanel(final int axis, final int padding)
  {
    // Shared helper: a transparent panel with a JideBoxLayout on the given axis and gap.
    final JPanel jPanel = new JPanel();
    jPanel.setOpaque(false);
    jPanel.setLayout(new JideBoxLayout(jPanel, axis, padding));
    return jPanel;
  }

  //----------------------------------------------------------------------------------------------

  private static Component createDescriptionTextPane(String description, Optional<String> url,
    int width)
  {
    // Builds the text pane with a "Learn more..." link tied to the optional URL.
    final JTextPane textHolder = BrowserPane.buildWithLink(description,
      "Learn more...", url);

    // LEFT_ALIGNMENT is 0.0f, which on the Y axis means top alignment.
    textHolder.setAlignmentY(JPanel.LEFT_ALIGNMENT);

    textHolder.setEditable(false);

    textHolder.setOpaque(false);
    textHolder.setCursor(Cursor.getDefaultCursor());
    // Only the width matters here; the 1 px height is a placeholder, since the real height comes
    // from the VARY slot in the description panel.
    textHolder.setPreferredSize(new Dimension(width, 1));
    // A 2 px right inset keeps the text from touching the status column.
    textHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

    return textHolder;
  }

  //----------------------------------------------------------------------------------------------

  private static Component createImageWrapper(Optional<JComponent> image)
  {
    // A null layout keeps the image label at the absolute location and size set in createImage;
    // the preferred and maximum sizes pin the frame to 90x86.
    JPanel imageHolder = new JPanel();
    imageHolder.setLayout(null);
    imageHolder.setOpaque(false);
    imageHolder.setBorder(BorderFactory.createLineBorder(Color.WHITE, IMAGE_BORDER_THICKNESS));
    imageHolder.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    imageHolder.setMaximumSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));

    // With no image the frame is still added, so every row keeps the same column alignment.
    if (image.isPresent()) {
      imageHolder.add(image.get());
    }

    return imageHolder;
  }

  // ---------------------------------------------------------------------------------------------

  private static Optional<JComponent> createImage(Optional<String> filename)
  {
    if (!filename.isPresent()) {
      return Optional.absent();
    }
    JLabel image = new JLabel();
    // The path is rewritten so a larger asset is loaded; String.replace swaps every occurrence,
    // e.g. "resources/images/x.png" becomes "resources/large-images/x.png".
    ImageIcon imageIcon = Resources.createIcon(filename.get().replace("images/", "large-images/"));
    image.setIcon(imageIcon);
    image.setDisabledIcon(imageIcon);
    // Centres the icon in the 90x86 frame: a 64x64 icon gets x = (90 - 64) / 2 = 13 and y = (86 -
    // 64) / 2 = 11. An icon larger than the frame gets negative offsets.
    int imageX = (IMAGE_WIDTH - imageIcon.getIconWidth()) / 2;
    int imageY = (IMAGE_HEIGHT - imageIcon.getIconHeight()) / 2;
    image.setLocation(imageX, imageY);
    // The size must be set explicitly because the parent has no layout manager to size the label.
    image.setSize(image.getPreferredSize());
    return Optional.of((JComponent) image);
  }

  //----------------------------------------------------------------------------------------------

  private static JButton createButton(String text, int width, int height)
  {
    JButton button = new JButton();
    button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
    button.setUI(new FlatButtonUi(3, 1));
    button.setText(text);
    // Only the minimum size is set here; the constructor adds the preferred size separately.
    button.setMinimumSize(new Dimension(width, height));
    button.setForeground(UIConstantsLabs.BUTTON_NORMAL_COLOR);

    return button;
  }

  //----------------------------------------------------------------------------------------------

  private static JLabel createLabel(String caption, Color color, Font font)
  {
    JLabel label = new JLabel(caption);
    // Places the label text at the top of the label's vertical extent.
    label.setVerticalTextPosition(SwingConstants.TOP);
    label.setForeground(color);
    label.setFont(font);
    return label;
  }

  //----------------------------------------------------------------------------------------------

  private static String getStatusText(KitStatus status){
    // Every status not listed below, including any constant added later, falls through to the
    // "new" text.
    switch(status){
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
      default:
        return TextResource.KitSelectionRow_newStatus;
    }
  }
}
