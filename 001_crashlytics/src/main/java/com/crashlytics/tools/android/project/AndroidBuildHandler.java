package com.crashlytics.tools.android.project;

import java.io.IOException;

/**
 * The Crashlytics work around a build of one project: its generated resources and the build event.
 */
public interface AndroidBuildHandler {

  ResourceUpdateData updateBuildResources() throws IOException;

  /**
   * Declares no checked exception, unlike updateBuildResources.
   */
  void cleanBuildResources();

  void notifyBuildEvent();
}
