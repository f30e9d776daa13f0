package com.crashlytics.tools.android;

import java.io.IOException;
import java.io.InputStream;

/**
 * Release notes that can be fetched from the server and then read (HTML).
 */
public interface ReleaseNotes {
  /**
   * Returns false when the download failed.
   */
  boolean download();

  /**
   * Fails with IOException when the notes cannot be opened.
   */
  InputStream getInput() throws IOException;
}
