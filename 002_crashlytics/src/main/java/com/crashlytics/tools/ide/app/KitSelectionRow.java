package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitStatus;

/**
 * One displayed kit with its status and action control.
 */
public interface KitSelectionRow {
  /**
   * Updates display of state using kit status.
   *
   * @param kitStatus - the current status of this kit as an enum
   */
  public void refreshStatus(KitStatus kitStatus);

  /**
   * Returns the current status of this kit as an enum.
   */
  public KitStatus getStatus();

  /**
   * Displays or hides the component used to configure this kit.
   *
   * @param toggle - true if the component should be visible, false otherwise
   */
  public void displayKitActionView(boolean toggle);

  /**
   * Sets whether or not the kit can be configured.
   */
  public void setEnabled(boolean enable);

  /**
   * Retrieves the kit that this row represents.
   */
  public Kit getKit();
}
