package com.crashlytics.tools.android.project;

/**
 * A build id given from outside, as Gradle does.
 */
public class StaticBuildIdReader implements BuildIdReader {

  private final String _buildId;

  public StaticBuildIdReader(String buildId) {
    _buildId = buildId;
  }

  @Override
  public String getBuildId() {
    // Returns the given id unchanged, including null.
    return _buildId;
  }
}
