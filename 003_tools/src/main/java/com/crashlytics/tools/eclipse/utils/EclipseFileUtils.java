/*
 * Reports whether the text file buffer for a path has unsaved edits. It returns false when no
 * buffer is connected for that path, and also when the buffer manager cannot be obtained, in which
 * case a warning is logged.
 */
package com.crashlytics.tools.eclipse.utils;

import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

public class EclipseFileUtils {

  public static boolean hasDirtyBuffer(IPath path, LocationKind locationKind) {
    IFileBufferManager fbm = null;
    try {
      fbm = FileBuffers.getTextFileBufferManager();
    } catch (IllegalStateException e) {
      CrashlyticsAdtPlugin.log(IStatus.WARNING, "Exception acquiring FileBufferManager: " + e.getLocalizedMessage(), null);
      return false;
    }
    IFileBuffer fb = fbm.getFileBuffer(path, locationKind);
    if (fb != null && fb.isDirty()) {
      return true;
    }
    return false;
  }
}
