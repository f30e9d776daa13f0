/*
 * Renders features as rows in a bordered, transparent panel that uses a three-row GridLayout. Each
 * row has an image, a title, a description and a "Select" button, all placed at absolute
 * coordinates. Clicking Select calls the FeatureSelectionAction passed to the constructor with
 * that row's feature. getScrollableView wraps the panel in one CustomScrollPane created lazily,
 * and paintComponent draws a dark background image unless Fabric is enabled.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.FlatButtonUi;
import com.crashlytics.swing.UIConstantsLabs;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.Feature;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class FeatureSelectionView<T> extends JPanel
{
  //==============================================================================================
  // Static Constants
  //==============================================================================================

  public static final int ROW_HEIGHT = 88; // px

  /**
   * Rows span the full app content width; the button's x position is derived from this.
   */
  public static final int ROW_WIDTH = UiConstants.APP_CONTENTS_WIDTH;

  /**
   * Loaded once when the class initialises and stretched over the whole panel on each paint.
   */
  private static final BufferedImage BACKGROUND =
    Resources.createImage("resources/Backgrounds/background.window.center.dark.png");

  //==============================================================================================
  // Static Variables
  //==============================================================================================

  private static final int BUTTON_WIDTH = 64; // px

  private static final int BUTTON_HEIGHT = 29; // px

  private static final int IMAGE_WIDTH = 90; // px

  private static final int IMAGE_BORDER_THICKNESS = 1; // px

  private static final int IMAGE_HEIGHT = 86; // px

  private static final int PADDING = 8; // px

  /**
   * Used both as the top and bottom inset of the border and as the vertical gap between grid rows.
   */
  private static final int ROW_PADDING = 15; // px

  //==============================================================================================
  // Instance Variables
  //==============================================================================================

  private final FeatureSelectionAction _action;

  //----------------------------------------------------------------------------------------------

  private JScrollPane _scrollableView = null;

  //==============================================================================================
  // Constructor
  //==============================================================================================

  /** Constructs a new Listing Pane. */
  public FeatureSelectionView(Collection<Feature> features, FeatureSelectionAction action)
  {
    // With a height of 324 px, the border takes 2 + 30 px and the two 15 px gaps take 30 px, which
    // leaves 262 px, about 87 px per row for three rows.
    setBounds(UiConstants.APP_PADDING, UiConstants.APP_TABLE_Y, UiConstants.APP_CONTENTS_WIDTH,
      324);

    // A 1 px line at the top and bottom, then 15 px of empty space inside it.
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(1, 0, 1, 0, new Color(0x334E63)),
      new EmptyBorder(ROW_PADDING, 0, ROW_PADDING, 0)
    ));

    // Apply Background
    setOpaque(false);

    // Sizing
    setLayout(new GridLayout(3, 1, 0, ROW_PADDING));

    //--------------------------------------------------------------------------------------------

    // Attach a row per feature
    for (Feature feature : features)
    {
      // GridLayout keeps 3 rows and adds columns when needed, so a fourth feature starts a second
      // column. _action is assigned only after the rows are built; the listeners read it at click
      // time, so they still see it.
      add(makeRow(feature));
    }

    //--------------------------------------------------------------------------------------------

    _action = action;
  }

  //==============================================================================================
  // Instance Methods
  //==============================================================================================

  /**
   * Paints the background image over the whole view unless Fabric is enabled.
   */
  @Override
  public void paintComponent(Graphics g)
  {
    // The background is drawn before super.paintComponent; the panel is non-opaque, so the super
    // call does not paint over it.
    if (!PluginProperties.isFabricEnabled()) {
      g.drawImage(BACKGROUND, 0, 0, getWidth(), getHeight(), null);
    }
    super.paintComponent(g);
  }

  //----------------------------------------------------------------------------------------------

  public JScrollPane getScrollableView()
  {
    // The pane is cached, so repeated calls return the same wrapper instead of moving this panel
    // into a new one.
    if(_scrollableView != null)
    {
      return _scrollableView;
    }

    _scrollableView = new CustomScrollPane(this);
    _scrollableView.setOpaque(false);

    return _scrollableView;
  }

  //==============================================================================================
  // Static Methods
  //==============================================================================================

  public static Component createDescriptionTextPane( String description, Optional<String> url, int xOffset, int yOffset, int width, int height )
  {
    // Builds the text pane with a "Learn more..." link tied to url; the caller-supplied bounds
    // place it absolutely, since the rows use null layouts.
    final JTextPane textHolder = BrowserPane.buildWithLink(description, "Learn more...", url);
    textHolder.setEditable(false);

    textHolder.setOpaque(false);
    textHolder.setCursor(Cursor.getDefaultCursor());
    textHolder.setBounds(xOffset, yOffset, width, height);
    textHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

    return textHolder;
  }

  //==============================================================================================
  // Classes
  //==============================================================================================

  private class Row extends JPanel
  {
    /**
     * Each row uses a null layout; positions are computed from the image and title placed before.
     * Optional.of(imageFilename) is always present, so imagePane.get() cannot fail here, but a
     * null filename throws.
     */
    public Row(final String imageFilename, final String title, final String description, final Feature feature)
    {
      setLocation(0, 0);
      setLayout(null);
      setOpaque(false);

      //-------------------------------------------------------------------------------------

      Optional<JComponent> imagePane = FeatureSelectionView.createImage(Optional.of(imageFilename));

      // Set Image
      add(createImageWrapper(imagePane));

      //-------------------------------------------------------------------------------------

      JLabel titlePane = createLabel(title,
        imagePane.get().getX() + imagePane.get().getWidth() + PADDING, 0,
        UiConstants.COLOR_TEXT_PRIMARY, UiConstants.KIT_NAME_FONT);

      // Set Title
      add(titlePane);

      //-------------------------------------------------------------------------------------

      // Action Button
      JButton actionButton = createButton("Select", ROW_WIDTH - BUTTON_WIDTH, 0);
      // The button sits at the row's right edge: x = ROW_WIDTH - 64, y = 0.
      add(actionButton);

      // Set click action
      actionButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Reads the outer view's _action at click time, passing this row's feature.
          _action.onSelected(feature);
        }
      });

      //-------------------------------------------------------------------------------------

      // Set description
      Component descriptionPane = createDescriptionTextPane(description, Optional.<String>absent(),
        titlePane.getX(), titlePane.getY() + titlePane.getHeight() + 4, ROW_WIDTH - BUTTON_WIDTH - imagePane.get().getWidth() - PADDING, 60);

      // The description starts at the title's x, 4 px below the title, and is 60 px tall. With a
      // 64 px-wide icon its width is ROW_WIDTH - 64 - 64 - 8 = ROW_WIDTH - 136.
      add(descriptionPane);

      //-------------------------------------------------------------------------------------

      setSize(ROW_WIDTH, ROW_HEIGHT);
    }
  }

  /**
   * Unlike the kit row, the filename is used as given, with no path rewrite; the centring in the
   * 90x86 frame works the same way.
   */
  private static Optional<JComponent> createImage( Optional<String> filename )
  {
    if( !filename.isPresent() )
    {
      return Optional.absent();
    }

    final JLabel image = new JLabel();
    final ImageIcon imageIcon = Resources.createIcon(filename.get());
    image.setIcon(imageIcon);
    image.setDisabledIcon(imageIcon);
    int imageX = (IMAGE_WIDTH - imageIcon.getIconWidth()) / 2;
    int imageY = (IMAGE_HEIGHT - imageIcon.getIconHeight()) / 2;
    image.setLocation(imageX, imageY);
    image.setSize(image.getPreferredSize());
    return Optional.of((JComponent)image);
  }

  //----------------------------------------------------------------------------------------------

  private JPanel makeRow(final Feature feature)
  {
    // The row receives the feature's image, title and description as separate values, plus the
    // feature itself for the click callback.
    return new Row(feature.getImage(), feature.getTitle(), feature.getDescription(), feature);
  }

  //----------------------------------------------------------------------------------------------

  public static Component createImageWrapper(Optional<JComponent> image)
  {
    // A null layout keeps the image at its centred location; the frame itself is fixed at (0, 0)
    // with size 90x86 inside the row.
    JPanel imageHolder = new JPanel();
    imageHolder.setLayout(null);
    imageHolder.setOpaque(false);
    imageHolder.setBorder(BorderFactory.createLineBorder(Color.WHITE, IMAGE_BORDER_THICKNESS));
    imageHolder.setBounds(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);

    if (image.isPresent()) {
      imageHolder.add(image.get());
    }

    return imageHolder;
  }

  //----------------------------------------------------------------------------------------------

  private static JLabel createLabel(String caption, int xOffset, int yOffset, Color color, Font font)
  {
    // setBounds repeats the location and preferred size set just above, so the label ends up
    // exactly at (xOffset, yOffset) at its preferred size.
    final JLabel label = new JLabel(caption);
    label.setForeground(color);
    label.setFont(font);
    label.setLocation(xOffset, yOffset);
    label.setSize(label.getPreferredSize());
    label.setOpaque(false);
    label.setBounds(xOffset, yOffset, label.getWidth(), label.getHeight());
    return label;
  }

  //----------------------------------------------------------------------------------------------

  public static JButton createButton(String text, int x, int y)
  {
    // Each button has a fixed 64x29 size at the given position, because its parent has no layout
    // manager.
    final JButton button = new JButton();
    button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
    button.setBounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT);
    button.setForeground(UIConstantsLabs.BUTTON_NORMAL_COLOR);
    button.setUI(new FlatButtonUi());
    button.setText(text);
    return button;
  }

  //==============================================================================================
  // Interface
  //==============================================================================================

  public interface FeatureSelectionAction
  {
    /**
     * Called from the Event Dispatch Thread when a row's Select button is clicked.
     */
    public abstract void onSelected(Feature feature);
  }
}
