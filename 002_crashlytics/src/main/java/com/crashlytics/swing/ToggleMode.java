package com.crashlytics.swing;

import com.crashlytics.util.HasName;

import javax.swing.JComponent;

/**
 * One selectable mode in a toggle control. Its view is expected to reflect the hover and selection
 * state.
 */
public interface ToggleMode extends HasName {

  /**
   * Set the hover status of this mode.
   */
  public void setHover(boolean hovering);

  /**
   * Set the selection status of this mode.
   */
  public void setSelected(boolean selected);

  /**
   * Return the primary ui element for this mode.
   */
  public JComponent getView();
}
