/*
 * Shows a grid of Twitter feature rows over a stretched background image, each row with an icon, a
 * title and a description, and runs a feature's action when its row is clicked. The constructor
 * turns each Feature into a Row through makeRow, and the Row places its labels by hand using the
 * padding arithmetic of the helpers below. A row highlights itself while the pointer is over it by
 * drawing a translucent fill. getScrollableView wraps the panel in a scroll pane that is created
 * once and then reused.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.TwitterFeature;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A Panel with available Twitter services. 
 */
public class TwitterFeatureSelectionView extends JPanel {
  private static final BufferedImage BACKGROUND = Resources.createImage("resources/Backgrounds/background.window.center.dark.png");

  private static final int ROW_WIDTH = 284;

  private static final int PADDING = 10;

  private static final int IMAGE_WIDTH = 55;

  /**
   * A plain holder passed in by callers; image is a resource path that is loaded for each row, and
   * action is called with the feature itself after a press and release on its row.
   */
  public static class Feature {
    public interface SelectionAction {
      public void onSelected(Feature feature);
    }
    public TwitterFeature twitterFeature;
    public String image;
    public String title;
    public String description;
    public SelectionAction action;
    
    public Feature(TwitterFeature twitterFeature, String image, String title, String description, SelectionAction action) {
      this.twitterFeature = twitterFeature;
      this.image = image;
      this.title = title;
      this.description = description;
      this.action = action;
    }
  }

  private JScrollPane _scrollableView = null;
  
  public TwitterFeatureSelectionView(Collection<Feature> features) {
    // Fixed bounds inside the parent, 284 wide and 324 high. GridLayout(2, 1) fixes the number of
    // rows at two and adds columns as features are added, so three features give two rows and two
    // columns.
    this.setBounds(19, 115, ROW_WIDTH, 324);
    this.setOpaque(false);
    this.setLayout(new GridLayout(2, 1));

    for (Feature feature : features) {
      add(makeRow(feature));
    }
    
  }

  @Override
  public void paintComponent(Graphics g) {
    // The background is skipped when labs are enabled.
    if (!PluginProperties.isLabsEnabled()) {
      // Drawn first and stretched to the panel's current size; the panel is not opaque, so
      // super.paintComponent does not paint over it.
      g.drawImage(BACKGROUND, 0, 0, getWidth(), getHeight(), null);
    }
    super.paintComponent(g);
  }

  public JScrollPane getScrollableView() {
    // Created on the first call and cached, so every caller gets the same scroll pane wrapping
    // this panel.
    if (_scrollableView != null) {
      return _scrollableView;
    }
    _scrollableView = new CustomScrollPane(this);
    _scrollableView.setOpaque(false);
    return _scrollableView;
  }

  static class Row extends JPanel {
    private static final float SELECTED_ALPHA = 0.5f;
    /**
     * True while the pointer is over the row; paintComponent reads it to decide whether to draw
     * the highlight.
     */
    boolean _selected;

    public Row(final String image, final String title, final String description, final Feature feature) {
      super();

      setLocation(0, 0);
      setLayout(null);
      setOpaque(false);
      JLabel resized = makeImage(image);
      add(resized);

      // The title's x is PADDING past the icon's right edge; the description starts at 55 + 2 * 10
      // = 75 and sits 5 pixels below the title.
      JLabel titleLabel = makeFeatureTitle(title, resized.getX() + resized.getWidth() + PADDING, PADDING);
      add(titleLabel);

      JLabel descriptionLabel = makeFeatureDescription(description, IMAGE_WIDTH + (PADDING * 2), titleLabel.getY() + titleLabel.getHeight() + (PADDING / 2));
      add(descriptionLabel);
      
      addMouseListener(new MouseAdapter() {
        // Records a press on this row so that the next release runs the action; a release with no
        // recorded press is ignored.
        private boolean _mouseDown = false;
        
        @Override
        public void mouseEntered(MouseEvent mouseEvent) {
          super.mouseEntered(mouseEvent);
          _selected = true;
          repaint();
        }

        @Override
        public void mouseExited(MouseEvent mouseEvent) {
          super.mouseExited(mouseEvent);
          _selected = false;
          repaint();
        }
        
        @Override
        public void mouseReleased(MouseEvent mouseEvent) {
          super.mouseReleased(mouseEvent);
          
          if (!_mouseDown) {
            return;
          }
          
          _mouseDown = false;
          // The flag is cleared before the action runs, so each press leads to at most one call.
          feature.action.onSelected(feature);
        }
        
        @Override
        public void mousePressed(MouseEvent mouseEvent) {
          super.mousePressed(mouseEvent);
          _mouseDown = true;
        }
        
      });
      // The row's height is the icon's height plus PADDING above and below.
      setSize(ROW_WIDTH, resized.getHeight() + PADDING * 2);
    }

    @Override
    public void paintComponent(Graphics g) {

      // Fills the row with the graphics context's current color at 50% opacity; nothing else is
      // drawn here, so an unselected row shows only its child labels.
      if (_selected) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SELECTED_ALPHA));
        g2d.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }
  
  private static JPanel makeRow(Feature feature) {
    return new Row(feature.image, feature.title, feature.description, feature);
  }

  private static JLabel makeFeatureTitle(String prettyName, int xOffset, int yOffset) {
    return makeLabel(prettyName, xOffset, yOffset, UiConstants.COLOR_TEXT_ACTIVE.brighter(), UiConstants.INTRO_FONT);
  }

  private static JLabel makeFeatureDescription(String description, int xOffset, int yOffset) {
    return makeLabel(description, xOffset, yOffset, UiConstants.COLOR_TEXT_SECONDARY, UiConstants.TEXT_FONT);
  }

  private static JLabel makeLabel(String caption, int xOffset, int yOffset, Color color, Font font) {
    JLabel label = new JLabel(caption);
    label.setForeground(color);
    label.setFont(font);
    label.setLocation(xOffset, yOffset);
    label.setSize(label.getPreferredSize());
    label.setOpaque(false);
    label.setBounds(xOffset, yOffset, label.getWidth(), label.getHeight());
    return label;
  }

  private static JLabel makeImage(String image) {
    // Loads the image from its resource path for each row, scales it to IMAGE_WIDTH and sizes the
    // label to its preferred size for the null layout.
    JLabel icon = new JLabel(new ImageIcon(UiUtils.getScaledImage(Resources.createImage(image), IMAGE_WIDTH, 0, 1f)));
    icon.setOpaque(false);
    icon.setLocation(PADDING, PADDING / 2);
    icon.setSize(icon.getPreferredSize());
    return icon;
  }

}
