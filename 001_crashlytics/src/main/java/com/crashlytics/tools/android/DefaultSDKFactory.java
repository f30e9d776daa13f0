/*
 * A null file gives an EmptySDK; any other file gives a FileBasedSDK.
 */
package com.crashlytics.tools.android;

import java.io.File;

public class DefaultSDKFactory implements SDKFactory {
  @Override
  public PersistedSDK createFromFile(File file) {
    return file == null ? new EmptySDK() : new FileBasedSDK(file);
  }
}
