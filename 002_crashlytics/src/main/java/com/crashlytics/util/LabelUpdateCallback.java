package com.crashlytics.util;

import com.crashlytics.tools.utils.Callback;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * This callback will paint a new {@link Image} into the given {@link JLabel},
 * scaling the item to the specified size.
 */
public class LabelUpdateCallback implements Callback<Image> {
  private JLabel _label;
  private int _iconSize;
  
  public LabelUpdateCallback(JLabel label, int iconSize) {
    _label = label;
    _iconSize = iconSize;
  }
  
  @Override
  public void call(final Image icon) {
    // The label is changed on the Swing event thread, whichever thread delivers the image.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // A null image removes the icon; any other image is scaled to a square of the configured
        // size.
        Image scaledIcon = icon;
        if (icon != null) {
          scaledIcon = icon.getScaledInstance(_iconSize, _iconSize, Image.SCALE_DEFAULT);
        }
        
        _label.setIcon(scaledIcon != null ? new ImageIcon(scaledIcon) : null);
        _label.repaint();
      }
    });
  }
  
}
