/*
 * Paints a page-transition image over the app window while an animation object is set, and only
 * the default painting otherwise. Callers install the object with setAppPageMasquerade and remove
 * it with clearAppPageMasquerade, and neither call triggers a repaint by itself.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.pageanimation.PageAnimator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class AppGlassPane extends JComponent {
  private PageAnimator.AppPageMasquerade _animationMasquerade = null;
  private AppWindow _appWindow = null;

  public AppGlassPane(AppWindow appWindow) {
    super();
    // Opaque only when the window itself is not transparent.
    setOpaque(!appWindow.isTransparent());
    _appWindow = appWindow;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // TODO: don't hardcode values here, use something appwindow provides
    if (_animationMasquerade != null) {
      // When only child components are transformed, the current page's background is painted
      // untouched underneath, the image is clipped to the content area less 2 pixels on each axis,
      // and the previous clip is restored afterwards.
      if (_animationMasquerade.getTransformChildrenOnly()) {
        _appWindow.getCurrentPage().paintBackground(g2);

        // TODO: don't hardcode values here
        Rectangle oldClip = g2.getClipBounds();
        g2.clipRect(0, 0, _appWindow.getContentWidth() - 2, _appWindow.getContentHeight() - 2);

        g2.drawImage(_animationMasquerade.computeTransformedImage(), 0, 0, this);

        g2.setClip(oldClip);

      } else {
        g2.drawImage(_animationMasquerade.computeTransformedImage(), 0, 0, this);
      }
    }
  }

  public void setAppPageMasquerade(PageAnimator.AppPageMasquerade appPageAnimationMasquerade) {
    _animationMasquerade = appPageAnimationMasquerade;
  }

  public void clearAppPageMasquerade() {
    _animationMasquerade = null;
  }
}
