package com.crashlytics.tools.android.project;

import java.util.Properties;

/**
 * What a resource update wrote: the build id and the build properties.
 */
public class ResourceUpdateData {

  private final String _buildId;
  private final Properties _buildProperties;

  /**
   * The Properties object is kept by reference, not copied.
   */
  public ResourceUpdateData(String buildId, Properties buildProperties) {
    _buildId = buildId;
    _buildProperties = buildProperties;
  }

  public String getBuildId() {
    return _buildId;
  }
}
