/*
 * Reads Android source-set locations from a parsed Gradle build script by asking the GradleParser
 * for properties at fixed dotted paths. The manifest path is a single string property, while
 * resource and asset paths come from list properties. For resources, a crashlytics resPath setting
 * takes precedence.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleParser;

import java.util.List;

public class AndroidGradlePropertyReader {
  private static final String[] DEFAULT_MANIFEST_PROPERTY_NAMESPACE = { "android", "sourceSets", "main", "manifest", "srcFile" };
  private static final String[] DEFAULT_RES_PROPERTY_NAMESPACE = { "android", "sourceSets", "main", "res", "srcDirs" };
  private static final String[] DEFAULT_ASSETS_PROPERTY_NAMESPACE = { "android", "sourceSets", "main", "assets", "srcDirs" };
  private static final String[] CRASHLYTICS_RES_OVERRIDE = { "crashlytics", "resPath" };

  private final GradleParser _parser;

  public AndroidGradlePropertyReader(GradleParser parser) {
    _parser = parser;
  }

  public String getManifestPath() {
    return _parser.getStringProperty(DEFAULT_MANIFEST_PROPERTY_NAMESPACE);
  }

  /**
   * Returns the crashlytics.resPath override when it is set. Otherwise it returns the first entry
   * of android.sourceSets.main.res.srcDirs, or null if that list is absent or empty.
   */
  public String getResPath() {
    String overrideResPath = _parser.getStringProperty(CRASHLYTICS_RES_OVERRIDE);
    if (overrideResPath == null) {
      List<String> resPath = _parser.getStringListProperty(DEFAULT_RES_PROPERTY_NAMESPACE);
      if (resPath == null || resPath.size() == 0) {
        return null;
      }
      return resPath.get(0);
    }
    return overrideResPath;
  }
  
  public String getAssetsPath() {
    List<String> assetsPath = _parser.getStringListProperty(DEFAULT_ASSETS_PROPERTY_NAMESPACE);
    if (assetsPath == null || assetsPath.isEmpty()) {
      return null;
    }
    
    // Takes the last entry, unlike getResPath, which takes the first; for example, srcDirs ['a',
    // 'b'] yields 'b'.
    return assetsPath.get(assetsPath.size() - 1);
  }
}
