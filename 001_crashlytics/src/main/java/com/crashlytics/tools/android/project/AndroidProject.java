/*
 * Describes an Android project to the build tools. Constants name the standard source prefix, the
 * manifest, resource, asset, NDK output and properties locations, and the accessors expose the
 * project's keys, package identity and files.
 */
package com.crashlytics.tools.android.project;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

public interface AndroidProject {
  static final String GRADLE_PREFIX = "src/main/";
  static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";
  static final String DEOBS_SUBDIR = "deobs";
  static final String DEOBS_STORAGE_DIR = "deobs_uploaded";
  static final String CSYM_GEN_DIR = "csyms-gen";
  static final String CSYM_CACHE_DIR = "csyms";
  static final String CSYM_ARCHIVE_DIR = "csyms_archive";
  static final String ANDROID_RESOURCE_DIRECTORY = "res";
  static final String ANDROID_ASSETS_DIRECTORY = "assets";
  static final String ANDROID_JNI_DIRECTORY = "jni";

  // NDK output directories.
  static final String ANDROID_NDKOUT_DIRECTORY = "obj";
  static final String ANDROID_NDKLIBSOUT_DIRECTORY = "libs";

  static final String PROPERTY_FILENAME = "fabric.properties";
  static final String LEGACY_PROPERTY_FILENAME = "crashlytics.properties";

  ManifestData getManifestData();

  String getApiKey();

  /**
   * May be absent; BuildEventNotifier passes this, like getTwitterId, unchanged to the build-event
   * call.
   */
  Optional<String> getBasePackageName();

  Optional<String> getTwitterId();

  /**
   * The default build handler seeds its BuildSecretMaintainer with this value and getApiKey.
   */
  String getBuildSecret();

  File getResourceFile();

  File getIcon();

  File getAssetsDir();

  File getDataDirectory();

  File getRootPath();

  /**
   * Only this accessor declares IOException, so callers must handle failure when resolving the
   * launcher icon.
   */
  File getLauncherIcon() throws IOException;

  File getManifestFile();

  File getPropertiesPath();

  File getNdkOutDir();

  File getNdkLibsOutDir();

  String getPackageName();

  String getProjectType();

  String getApplicationName();
}
