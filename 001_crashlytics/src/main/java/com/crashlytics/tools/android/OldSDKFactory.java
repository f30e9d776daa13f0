package com.crashlytics.tools.android;

import java.io.File;

/**
 * Treats every project SDK as an old jar whose version cannot be read, so the cached SDK always
 * counts as newer and replaces it (set with -Dcrashlytics.force_old_sdk).
 */
public class OldSDKFactory implements SDKFactory {
  @Override
  public PersistedSDK createFromFile(File file) {
    // No file still means no SDK; only a real path gets the unreadable version.
    if (file == null) {
      return new EmptySDK();
    }
    return new FileBasedSDK(file) {
      @Override
      public String getVersion() {
        // A null version always counts as older than the cached SDK.
        return null;
      }
    };
  }
}
