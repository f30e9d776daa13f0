package com.crashlytics.tools.bootstrap;

/**
 * Looks for updates; each method returns null when there is none.
 */
public interface UpdateFinder {
  /**
   * @return an update of the bootstrapper itself (the installed feature), or null
   */
  Update findBootstrapperUpdate();

  /**
   * @return an update of the managed components (an archive of bundles), or null
   */
  Update findComponentsUpdate();
}
