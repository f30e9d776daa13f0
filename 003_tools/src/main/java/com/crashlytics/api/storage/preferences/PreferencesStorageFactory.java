package com.crashlytics.api.storage.preferences;

import java.io.File;

public class PreferencesStorageFactory {

  /**
   * @param directory The folder that holds the preference files; created on the first commit
   */
  public static PreferencesStorage createPreferencesStorageFor(File directory) {
    // The directory is not touched until a commit needs it.
    return new PreferencesStorage(directory);
  }

  /**
   * Only the static factory method is used.
   */
  private PreferencesStorageFactory() {
  }
}
