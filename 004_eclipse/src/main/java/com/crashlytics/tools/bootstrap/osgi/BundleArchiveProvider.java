package com.crashlytics.tools.bootstrap.osgi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the zip of the bundles that the bootstrapper loads when nothing newer is installed.
 */
public interface BundleArchiveProvider {
  /**
   * @return a new stream of the archive; the caller closes it
   */
  InputStream getBundleArchive() throws IOException;
}
