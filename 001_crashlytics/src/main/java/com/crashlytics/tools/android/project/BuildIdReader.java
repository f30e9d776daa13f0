/*
 * Supplies the current build id; DataDirDeobsManager names stored mapping files after it.
 */
package com.crashlytics.tools.android.project;

import java.io.IOException;

public interface BuildIdReader {

  String getBuildId() throws IOException;
}
