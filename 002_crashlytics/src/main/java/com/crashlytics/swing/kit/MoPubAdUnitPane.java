/*
 * Builds a clickable Swing card for one ad format: a scaled icon, a title and a two-line HTML
 * description, placed by hand in a panel that has no layout manager. The two factories fix the
 * icon, the text and the MoPubAdType for the banner and fullscreen cards. The constructor builds
 * the labels in a set order because each label's position is computed from the bounds of the label
 * before it. A mouse listener and the panel's paintComponent share a selection flag. Callers embed
 * getView() and use getAdType() to find out which format the card stands for.
 */
package com.crashlytics.swing.kit;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.onboard.MoPubAdType;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MoPubAdUnitPane {
  /**
   * Painted over the whole card while the mouse button is held down on it.
   */
  private static final Color SELECTION_COLOR = UiConstants.TWITTER_COLOR_DARK;
  private static final BufferedImage BANNER_AD_ICON = Resources.createImage("resources/images/ad.banner.png");
  private static final BufferedImage INTERSTITIAL_AD_ICON = Resources.createImage("resources/images/ad.interstitial.png");
  
  private static final int PADDING = 10;
  private static final int IMAGE_WIDTH = 55;
  
  private final MoPubAdType _type;
  private final JPanel _adUnitPane;
  
  /**
   * Factory for the banner card; paneWidth becomes the card's preferred and minimum width.
   */
  public static MoPubAdUnitPane createBannerAd(int paneWidth) {
    return new MoPubAdUnitPane(BANNER_AD_ICON,
        "Banner",
        "<html>Add code to display a banner ad in<br> your app.</html>",
        MoPubAdType.Banner,
        paneWidth);
  }
  
  public static MoPubAdUnitPane createInterstitialAd(int paneWidth) {
    return new MoPubAdUnitPane(INTERSTITIAL_AD_ICON,
        "Fullscreen",
        "<html>Add code to display a fullscreen<br> ad in your app.</html>",
        MoPubAdType.Interstitial,
        paneWidth);
  }
  
  public MoPubAdUnitPane(BufferedImage icon, String label, String desc, MoPubAdType type, int paneWidth) {
    // A one-element array, so the anonymous panel and the mouse listener can both read and change
    // this flag captured from a final local.
    final Boolean[] isSelected = {false};
    _adUnitPane = new JPanel() {
      @Override public void paintComponent(Graphics g) {
        // The selection fill is drawn before super.paintComponent, and because the panel is not
        // opaque, the superclass does not paint over the fill.
        if (isSelected[0]) {
          Color currentColor = g.getColor();
          g.setColor(SELECTION_COLOR);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(currentColor);
        }
        super.paintComponent(g);
      }
    };
    // With no layout manager, each child needs an explicit location and size, which the make
    // helpers set.
    _adUnitPane.setLayout(null);
    _adUnitPane.setOpaque(false);
    
    JLabel resized = makeIcon(icon);
    _adUnitPane.add(resized);
    
    // The title starts PADDING to the right of the icon's right edge and PADDING from the top, so
    // the icon must already be sized at this point.
    JLabel title = makeTitle(label, resized.getX() + resized.getWidth() + PADDING, PADDING);
    _adUnitPane.add(title);
    
    // The description's x is 55 + 2 * 10 = 75, which is level with the title when the scaled icon
    // is 55 pixels wide; its y is the title's bottom edge plus 5.
    JLabel descrption = makeDescription(desc, IMAGE_WIDTH + (PADDING * 2), title.getY() + title.getHeight() + (PADDING / 2));
    _adUnitPane.add(descrption);
    
    _adUnitPane.addMouseListener(new MouseAdapter() {
      // Only a press leaves the flag set; release, enter and exit all clear it, and only enter
      // uses the hover color.
      public void mousePressed(MouseEvent e) {
        _adUnitPane.setForeground(UiConstants.COLOR_TEXT_ACTIVE);
        isSelected[0] = true;
      }
      
      public void mouseReleased(MouseEvent e) {
        _adUnitPane.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        isSelected[0] = false;
      }

      public void mouseEntered(MouseEvent e) {
        _adUnitPane.setForeground(UiConstants.COLOR_TEXT_HOVER);
        isSelected[0] = false;
      }
      
      public void mouseExited(MouseEvent e) {
        _adUnitPane.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        isSelected[0] = false;
      }
    });
    _adUnitPane.setPreferredSize(new Dimension(paneWidth, _adUnitPane.getHeight()));
    _adUnitPane.setMinimumSize(new Dimension(paneWidth, _adUnitPane.getHeight()));
    _adUnitPane.setBorder(new EmptyBorder(PADDING, PADDING, PADDING, PADDING));
    
    _type = type;
  }
  
  private static JLabel makeIcon(BufferedImage original) {
    // Scales the source image to IMAGE_WIDTH, then sizes the label to its preferred size, since no
    // layout manager will size it.
    JLabel icon = new JLabel(new ImageIcon(UiUtils.getScaledImage(original, IMAGE_WIDTH, 0, 1f)));
    icon.setOpaque(false);
    icon.setLocation(PADDING, PADDING / 2);
    icon.setSize(icon.getPreferredSize());
    return icon;
  }
  
  private static JLabel makeTitle(String caption, int x, int y) {
    JLabel title = new JLabel(caption);
    title.setOpaque(false);
    title.setLocation(x, y);
    title.setFont(UiConstants.INTRO_FONT);
    title.setForeground(UiConstants.COLOR_TEXT_ACTIVE.brighter());
    title.setSize(title.getPreferredSize());
    return title;
  }

  private static JLabel makeDescription(String caption, int x, int y) {
    JLabel description = new JLabel(caption);
    description.setOpaque(false);
    description.setLocation(x, y);
    description.setFont(UiConstants.TEXT_FONT);
    description.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    description.setSize(description.getPreferredSize());
    return description;
  }
  
  public Component getView() {
    return _adUnitPane;
  }

  public MoPubAdType getAdType() {
    return _type;
  }
}
