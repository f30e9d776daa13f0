/*
 * Represents a project that has no SDK jar. Every query reports absence, and every attempt to read
 * or replace the jar throws an IOException, so callers can handle it like any other PersistedSDK.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * No SDK: no version, nothing on disk, and nowhere to copy one to.
 */
public class EmptySDK implements PersistedSDK {
  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public InputStream getInput() throws IOException {
    throw new FileNotFoundException("No SDK");
  }

  @Override
  public boolean exists() {
    return false;
  }

  @Override
  public File getLocation() {
    return null;
  }

  @Override
  public void replaceWith(SDK sdk) throws IOException {
    // Fails because there is no file to overwrite, where FileBasedSDK would copy the other jar in.
    throw new IOException("No SDK location to replace");
  }

  @Override
  public String toString() {
    return "(no SDK)";
  }
}
