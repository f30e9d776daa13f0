package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;

/**
 * An SDK jar at a fixed place (in a project, or in the cache) that can be overwritten.
 */
public interface PersistedSDK extends SDK {
  boolean exists();

  /**
   * Null when there is no place, as for EmptySDK.
   */
  File getLocation();

  /**
   * Overwrites the jar at getLocation with the given SDK's bytes.
   */
  void replaceWith(SDK sdk) throws IOException;
}
