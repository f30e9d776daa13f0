package com.crashlytics.tools.android;

import java.io.IOException;

/**
 * A boolean that outlives the process.
 */
public interface PersistedFlag {
  boolean get();

  /**
   * Throws IOException when the new state cannot be stored.
   */
  void set(boolean state) throws IOException;
}
