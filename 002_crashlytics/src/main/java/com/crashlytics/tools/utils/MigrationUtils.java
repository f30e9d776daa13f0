package com.crashlytics.tools.utils;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;

/**
 * A user who moved over from the Crashlytics plug-in is marked by a file in the data folder until
 * the plug-in has greeted them once.
 */
public class MigrationUtils {
  static final String MIGRATED_USER_MARKER = ".migrated_user";

  public static boolean isMigratedUser() {
    // Only whether the file exists counts; its content is never read.
    return getMarker().exists();
  }

  public static void clearMigratedUserFlag() {
    File marker = getMarker();
    // A missing marker is not an error. A failed delete is only logged, so the user still counts
    // as migrated on the next check.
    if (marker.exists() && !marker.delete()) {
      DeveloperTools.logW("Could not clear the migrated user flag " + marker, null);
    }
  }

  private static File getMarker() {
    return new File(DeveloperTools.CRASHLYTICS_DATA_ROOT, MIGRATED_USER_MARKER);
  }
}
