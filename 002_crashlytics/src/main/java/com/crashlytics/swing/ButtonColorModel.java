/*
 * Picks one of four colors for a button from its model's state, checking disabled first, then
 * pressed, then rollover, and falling back to the normal color.
 */
package com.crashlytics.swing;

import java.awt.Color;

import javax.swing.ButtonModel;

public class ButtonColorModel {
  private final Color _normal;
  private final Color _disabled;
  private final Color _pressed;
  private final Color _hover;

  public ButtonColorModel(Color normal, Color disabled, Color pressed, Color hover) {
    _normal = normal;
    _disabled = disabled;
    _pressed = pressed;
    _hover = hover;
  }

  /**
   * A disabled button gets the disabled color even while pressed or hovered.
   */
  public Color getColor(ButtonModel model) {
    if (!model.isEnabled()) {
      return _disabled;
    }

    if (model.isPressed()) {
      return _pressed;
    }

    // explicitly ignore selected state for coloring

    if (model.isRollover()) {
      return _hover;
    }

    return _normal;
  }
}
