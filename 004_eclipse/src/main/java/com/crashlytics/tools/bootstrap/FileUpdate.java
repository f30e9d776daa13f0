/*
 * Pairs a version with the archive that holds it; OsgiBootstrapper.updateComponents casts each
 * update it applies to this type and reads its file.
 */
package com.crashlytics.tools.bootstrap;

import java.io.File;

/**
 * An update delivered as a downloaded archive.
 */
public class FileUpdate extends Update {
  private final File _updateFile;

  public FileUpdate(File updateFile, String version) {
    super(version);
    _updateFile = updateFile;
  }

  public File getUpdateFile() {
    return _updateFile;
  }

  @Override
  public String toString() {
    return "FileUpdate(" + _updateFile + ", version " + getVersion() + ")";
  }
}
