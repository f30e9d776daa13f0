/*
 * Base for expandable tester rows. When PluginProperties.isFabricEnabled() is false, it is opaque
 * and paints a solid colour plus an expanded or collapsed background image; otherwise it is
 * transparent and paints nothing extra.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

public abstract class ExpandablePeopleComponent extends ExpandableComponent {
  private static final BufferedImage EXPANDED_BG = Resources.createImage(
      "resources/Backgrounds/background.testers.expanded.png");
  private static final BufferedImage COLLAPSED_BG = Resources.createImage(
      "resources/Backgrounds/background.testers.collapsed.png");

  public ExpandablePeopleComponent() {
    setOpaque(!PluginProperties.isFabricEnabled());
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (!PluginProperties.isFabricEnabled()) {
      g.setColor(UiConstants.BACKGROUND_TESTERS_COLOR);
      g.fillRect(0, 0, getWidth(), getHeight());
      // The image is drawn unscaled at the top-left corner over the colour fill.
      BufferedImage bgImage = isExpanded() ? EXPANDED_BG : COLLAPSED_BG;
      g.drawImage(bgImage, 0, 0, null);
    }
  }
}
