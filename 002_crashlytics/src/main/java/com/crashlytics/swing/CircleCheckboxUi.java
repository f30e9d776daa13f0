/*
 * Swing UI delegate that draws a toggle button as a circle checkbox. installUI saves seven button
 * properties and then overrides them with a transparent, borderless, centered look that uses fixed
 * normal and selected icons. uninstallUI writes the saved values back before the base class
 * uninstalls.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class CircleCheckboxUi extends BasicToggleButtonUI {

  /**
   * Returns a new delegate for each call, since every instance stores the saved properties of the
   * one button it was installed on.
   */
  public static ComponentUI createUI(JComponent c) {
    return new CircleCheckboxUi();
  }

  private static final ImageIcon DEFAULT_ICON = Resources.createIcon("resources/controls/control.circle.checkbox.normal.png");
  private static final ImageIcon SELECTED_ICON = Resources.createIcon("resources/controls/control.circle.checkbox.selected.png");

  private boolean    _oldOpaque;
  private boolean    _oldBorderPainted;
  private boolean    _oldContentAreaFilled;
  private Icon       _oldIcon;
  private Icon       _oldSelectedIcon;
  private int        _oldIconTextGap;
  private int        _oldHorizontalAlignment;

  @Override
  public void installUI(JComponent c) {
    // The base installation runs first, so the values saved below are the ones its defaults left,
    // and the overrides below take effect after it.
    super.installUI(c);

    AbstractButton button = (AbstractButton) c;
    _oldOpaque = button.isOpaque();
    _oldBorderPainted = button.isBorderPainted();
    _oldContentAreaFilled = button.isContentAreaFilled();
    _oldIcon = button.getIcon();
    _oldSelectedIcon = button.getSelectedIcon();
    _oldIconTextGap = button.getIconTextGap();
    _oldHorizontalAlignment = button.getHorizontalAlignment();

    button.setOpaque(false);
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    // The selected icon replaces the normal one when the button is selected, which is how the
    // checked state is shown.
    button.setIcon(DEFAULT_ICON);
    button.setSelectedIcon(SELECTED_ICON);
    button.setIconTextGap(0);
    button.setHorizontalAlignment(SwingConstants.CENTER);
  }

  @Override
  public void uninstallUI(JComponent c) {
    AbstractButton button = (AbstractButton) c;
    button.setOpaque(_oldOpaque);
    button.setBorderPainted(_oldBorderPainted);
    button.setContentAreaFilled(_oldContentAreaFilled);
    button.setIcon(_oldIcon);
    button.setSelectedIcon(_oldSelectedIcon);
    button.setIconTextGap(_oldIconTextGap);
    button.setHorizontalAlignment(_oldHorizontalAlignment);
    super.uninstallUI(c);
  }
}
