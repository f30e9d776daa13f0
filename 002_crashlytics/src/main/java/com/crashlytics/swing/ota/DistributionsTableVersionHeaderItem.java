/*
 * Header row showing a display version over a background image, with a fixed height of 20 pixels.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DistributionsTableVersionHeaderItem extends DistributionsTableItem {
  private static final ImageIcon IMG_ROW_HEADER_BG = Resources.createIcon(
      "resources/Backgrounds/background.issue-section.png");
  private static final int ROW_HEIGHT = 20;
  private final String _displayVersion;

  public DistributionsTableVersionHeaderItem(String displayVersion) {
    _displayVersion = displayVersion;
  }

  @Override
  public void configureRow(JPanel item) {
    // With both text positions CENTER, the version text is drawn on top of the background image.
    // Sizing the label to its preferred size makes it as wide as the wider of the image and the
    // text.
    JLabel label = new JLabel(IMG_ROW_HEADER_BG, SwingConstants.CENTER);
    label.setVerticalTextPosition(SwingConstants.CENTER);
    label.setHorizontalTextPosition(SwingConstants.CENTER);
    label.setFont(UiConstants.FONT_ISSUE_TITLE);
    label.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    label.setText(_displayVersion);
    label.setSize(label.getPreferredSize());
    label.setLocation(0, 0);
    item.add(label);
  }

  @Override
  public void paintRow(Graphics g) {
  }

  @Override
  public int getRowHeight() {
    return ROW_HEIGHT;
  }

}
