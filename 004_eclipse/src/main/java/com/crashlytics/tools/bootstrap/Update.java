package com.crashlytics.tools.bootstrap;

/**
 * An update found by an {@link UpdateFinder}, identified by the version it brings.
 */
public abstract class Update {
  private final String _version;

  protected Update(String version) {
    _version = version;
  }

  /**
   * Shown in log messages. It is not compared anywhere here.
   */
  public String getVersion() {
    return _version;
  }
}
