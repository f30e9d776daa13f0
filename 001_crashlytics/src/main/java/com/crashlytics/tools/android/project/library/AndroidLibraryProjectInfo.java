package com.crashlytics.tools.android.project.library;

/**
 * What a kit library project records about the library it was built from.
 */
public class AndroidLibraryProjectInfo {

  /**
   * Never null when built by getKitInfo, which returns absent instead.
   */
  public final String name;
  public final String version;
  public final long timestamp;

  public AndroidLibraryProjectInfo(String name, String version, long timestamp) {
    this.name = name;
    this.version = version;
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    // Colon-joined, for example "kit:1.2.0:1400000123000".
    return name + ":" + version + ":" + timestamp;
  }
}
