/*
 * Callbacks that are given the stageable release notes when they are updated or cleared.
 */
package com.crashlytics.tools.android;

public interface ReleaseNotesListener {
  void releaseNotesUpdated(StageableReleaseNotes notes);

  void releaseNotesCleared(StageableReleaseNotes notes);
}
