/*
 * Joins several release notes into one readable stream. getInput opens the kit notes in list
 * order, then the plugin notes, and chains them with a SequenceInputStream. Download, commit, the
 * update flag and the listener touch only the plugin notes, so this class never downloads the kit
 * notes. The kit collection is copied when the object is built, so later changes to the caller's
 * collection have no effect.
 */
package com.crashlytics.tools.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The plugin release notes with the downloaded kit notes in front of them. Everything but reading
 * goes to the plugin notes.
 */
public class MergedReleaseNotes implements StageableReleaseNotes {
  private final StageableReleaseNotes _pluginNotes;
  private final List<ReleaseNotes> _kitNotes;

  public MergedReleaseNotes(StageableReleaseNotes pluginNotes, Collection<ReleaseNotes> kitNotes) {
    _pluginNotes = pluginNotes;
    _kitNotes = new ArrayList<ReleaseNotes>(kitNotes);
  }

  @Override
  public boolean download() {
    return _pluginNotes.download();
  }

  /**
   * Kit notes that cannot be opened are left out; the plugin notes must open.
   */
  @Override
  public InputStream getInput() throws IOException {
    List<InputStream> streams = new ArrayList<InputStream>();
    for (ReleaseNotes notes : _kitNotes) {
      try {
        streams.add(notes.getInput());
      } catch (IOException e) {
        DeveloperTools.logW("Could not open kit release notes", e);
      }
    }
    // With no plugin notes there is nothing to return, so the kit streams already opened are
    // closed and the exception is rethrown.
    try {
      streams.add(_pluginNotes.getInput());
    } catch (IOException e) {
      for (InputStream stream : streams) {
        stream.close();
      }
      throw e;
    }
    // Reading goes through the streams in order, for example kit one, then kit two, then the
    // plugin notes. Closing the result closes every chained stream.
    return new SequenceInputStream(Collections.enumeration(streams));
  }

  @Override
  public void commit() throws IOException {
    _pluginNotes.commit();
  }

  @Override
  public String getBuiltInPath() {
    return _pluginNotes.getBuiltInPath();
  }

  @Override
  public boolean isUpdated() {
    return _pluginNotes.isUpdated();
  }

  @Override
  public void clearUpdate() throws IOException {
    _pluginNotes.clearUpdate();
  }

  @Override
  public void setListener(ReleaseNotesListener listener) {
    _pluginNotes.setListener(listener);
  }
}
