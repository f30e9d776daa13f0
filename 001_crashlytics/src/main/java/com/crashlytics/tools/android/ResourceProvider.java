package com.crashlytics.tools.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a named resource (a class path resource, or a file inside a plug-in bundle). Returns null
 * when the resource does not exist.
 */
public interface ResourceProvider {
  /**
   * Callers must check for null and close the stream they get.
   */
  InputStream getResourceStream(String name) throws IOException;
}
