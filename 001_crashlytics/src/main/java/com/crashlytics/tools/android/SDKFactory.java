package com.crashlytics.tools.android;

import java.io.File;

/**
 * Makes the SDK object for a project's SDK jar; the file is null when the project has none.
 */
public interface SDKFactory {
  /**
   * DefaultSDKFactory gives EmptySDK for null; OldSDKFactory also hides the version.
   */
  PersistedSDK createFromFile(File file);
}
