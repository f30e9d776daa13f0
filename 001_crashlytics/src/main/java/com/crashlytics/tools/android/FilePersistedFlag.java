/*
 * Stores a boolean as whether a marker file exists, so the value survives restarts.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;

/**
 * The flag is set while the marker file exists.
 */
public class FilePersistedFlag implements PersistedFlag {
  private final File _marker;

  public FilePersistedFlag(File marker) {
    _marker = marker;
  }

  @Override
  public boolean get() {
    return _marker.exists();
  }

  @Override
  public void set(boolean state) throws IOException {
    if (state) {
      // Setting an already set flag, or clearing an already clear one, does nothing. An
      // IOException comes only when creating or deleting the file fails.
      if (!_marker.exists() && !_marker.createNewFile()) {
        throw new IOException("Could not create " + _marker);
      }
    } else if (_marker.exists() && !_marker.delete()) {
      throw new IOException("Could not delete " + _marker);
    }
  }
}
