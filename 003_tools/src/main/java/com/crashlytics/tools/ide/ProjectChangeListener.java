package com.crashlytics.tools.ide;

/**
 * Notifies an interested party about a change to the set of projects in the
 * {@link Ide}.
 *
 */
public interface ProjectChangeListener {

  /**
   * Called when the projects in the {@link Ide} change in any way.
   */
  void projectsChanged();
}
