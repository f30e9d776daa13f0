package com.crashlytics.tools.android.project.library;

import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;

/**
 * Turns a resolved library graph into library projects that the app project references.
 */
public interface LibraryFactory {

  /**
   * @param forceCreation rebuild the projects even when they look up to date
   * @return true on success, false on failure
   */
  boolean buildProjects(AndroidLibraryGraph graph,
      boolean forceCreation,
      Callback<Progress> progressCallback);
}
