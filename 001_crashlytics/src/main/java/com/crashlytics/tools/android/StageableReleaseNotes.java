package com.crashlytics.tools.android;

import java.io.IOException;

/**
 * Release notes that are downloaded to a staging copy first and made current with commit; an
 * update flag says whether the current notes have not been seen yet.
 */
public interface StageableReleaseNotes extends ReleaseNotes {
  /**
   * Makes the staged download the current notes.
   */
  void commit() throws IOException;

  /**
   * Path of the copy shipped with the plugin, read when no downloaded notes can be opened.
   */
  String getBuiltInPath();

  boolean isUpdated();

  /**
   * Marks the current notes as seen.
   */
  void clearUpdate() throws IOException;

  /**
   * The listener gets releaseNotesUpdated and releaseNotesCleared calls.
   */
  void setListener(ReleaseNotesListener listener);
}
