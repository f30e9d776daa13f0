/*
 * Contract for keeping the build ID in an Android XML resource file: the constants give file, tag
 * and attribute names, and the methods check, regenerate, set, remove and locate that file.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

public abstract interface BuildIdWriter {

  static final String RESOURCE_FILENAME = "com_crashlytics_export_strings.xml";

  static final String VALUES_DIRECTORY = "values";

  static final String BUILD_ID_NAME = "com.crashlytics.android.build_id";

  static final String XML_STRING_TAG = "string";

  static final String XML_NAME_ATTRIBUTE = "name";
  static final String XML_TRANSLATABLE_ATTRIBUTE = "translatable";

  static final String XML_TOOLS_IGNORE_ATTRIBUTE = "ignore";

  static final String XML_ITEM_TAG = "item";

  static final String XML_TYPE_TAG = "type";

  static final String GRADLE_BUILD_ID_FILE = "com_crashlytics_build_id.xml";

  static final String IGNORE_TOOLS_NAMESPACE = "http://schemas.android.com/tools";

  /**
   * A comma-separated list of lint check names.
   */
  static final String IGNORED_LINT_CHECKS = "UnusedResources,TypographyDashes";

  boolean fileExists();

  /**
   * Returns the new ID; DefaultAndroidBuildHandler passes it straight on to update the build
   * properties.
   */
  String updateBuildId() throws IOException;

  void setBuildId(String buildId) throws IOException;

  void removeBuildId();

  public File getResourceFile();
}
