package com.crashlytics.tools.android.project;

import java.io.IOException;
import java.util.Properties;

/**
 * Writes the properties that identify a build into the application.
 */
public interface BuildPropertiesManager {

  Properties updateBuildProperties(String buildId) throws IOException;

  /**
   * Declares no checked exception, unlike updateBuildProperties.
   */
  void removeBuildProperties();
}
