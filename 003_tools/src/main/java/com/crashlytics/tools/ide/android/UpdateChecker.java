package com.crashlytics.tools.ide.android;

/**
 * Implementations decide where the check runs; this only triggers it.
 */
public interface UpdateChecker {

  /**
   * Immediately runs the update check.
   */
  void checkForUpdatesImmediately();
}
