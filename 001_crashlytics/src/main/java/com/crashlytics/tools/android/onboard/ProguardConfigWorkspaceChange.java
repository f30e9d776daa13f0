/*
 * Writes a fixed block of ProGuard configuration text to a chosen file as one onboarding workspace
 * change, then runs an optional callback. getOnboarder wraps one such change in an EmptyOnboarder,
 * and its getWorkspaceChanges returns that change; the file is written only when applyChange is
 * later called on it.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ProguardConfigWorkspaceChange implements WorkspaceChange {
  private String _proguardConfigContents;
  private File _destFile;
  private Optional<Callback> _callback;

  public interface Callback {
    void changeApplied() throws IOException;
  }

  public ProguardConfigWorkspaceChange(String proguardConfigContents, File destFile,
      Optional<Callback> callback) {
    _proguardConfigContents = proguardConfigContents;
    _destFile = destFile;
    _callback = callback;
  }

  /**
   * Each getWorkspaceChanges call builds a fresh change from the same captured arguments and
   * returns an immutable list holding exactly one element.
   */
  public static Onboarder getOnboarder(final String proguardConfigContents, final File destFile,
      final Optional<Callback> callback) {
    return new EmptyOnboarder() {
      @Override
      public List<WorkspaceChange> getWorkspaceChanges() {
        WorkspaceChange change = new ProguardConfigWorkspaceChange(proguardConfigContents, destFile,
            callback);
        return Collections.singletonList(change);
      }
    };
  }

  @Override
  public void applyChange() throws OnboardException {
    try {
      DeveloperTools.logD("Writing proguard config: " + _destFile);
      // FileWriter overwrites any existing file at _destFile. The finally block closes the writer
      // whether the write or the callback succeeds.
      FileWriter writer = new FileWriter(_destFile);
      try {
        writer.write(_proguardConfigContents);
        writer.flush();
        if (_callback.isPresent()) {
          // The contents are flushed first, so the callback sees the whole file; any IOException
          // it throws is reported as a failure to create the config.
          _callback.get().changeApplied();
        }
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      // The message holds only the file name, not the full path, and the IOException is kept as
      // the cause.
      throw new OnboardException("Unable to create proguard config: " + _destFile.getName(), e);
    }
  }
}
