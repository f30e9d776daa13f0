package com.crashlytics.tools.ide;

/**
 * Notifies an interested party about a change in what is currently selected in the
 * {@link Ide}.
 *
 */
public interface ProjectSelectionListener {

  /**
   * Called when the selection changes.
   *
   * @param project the newly selected project, or null if nothing is selected.
   */
  void selectionChanged(IdeProject project);
}
