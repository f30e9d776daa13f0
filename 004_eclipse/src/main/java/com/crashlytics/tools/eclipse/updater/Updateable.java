package com.crashlytics.tools.eclipse.updater;

/**
 * A plugin that takes part in the all-or-nothing uninstall vote before a feature update.
 */
public interface Updateable {
  /**
   * @return whether it can be uninstalled now.
   */
  public boolean requestUninstall();

  /**
   * If canceled, after requestUninstall returns true, this method will be
   * called.  if not canceled, cancelUninstall will not be called.
   */
  public void cancelUninstall();

  /**
   * Used in log messages when a request to uninstall fails.
   */
  public String getId();
}
