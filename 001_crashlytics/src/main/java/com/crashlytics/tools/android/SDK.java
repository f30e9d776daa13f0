package com.crashlytics.tools.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * A copy of the Crashlytics SDK jar.
 */
public interface SDK {
  /**
   * Returns null when the version is unknown (no jar, or no version in it).
   */
  String getVersion();

  /**
   * The caller closes the stream, as FileBasedSDK.replaceWith does.
   */
  InputStream getInput() throws IOException;
}
