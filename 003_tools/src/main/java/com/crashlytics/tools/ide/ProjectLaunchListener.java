package com.crashlytics.tools.ide;

/**
 * Notified of project launch events.
 */
public interface ProjectLaunchListener {

  /**
   * Called once for each event that the Ide fires to its launch listeners.
   */
  void launchEventOccurred(ProjectLaunchEvent event);
}
