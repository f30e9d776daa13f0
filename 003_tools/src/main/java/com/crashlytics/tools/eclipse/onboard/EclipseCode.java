/*
 * Buffers one file's text in memory for a series of edits, then writes the result back through the
 * Eclipse workspace. start() maps the absolute file to an IFile relative to the project location,
 * loads its text into a StringBuffer and resets the edit bookkeeping. delete and insert take
 * positions in the original text, which must not decrease from one call to the next; a running
 * offset translates each position into the current buffer. complete() writes the buffer to the
 * IFile and refreshes it. start must run before any edit or complete, and getCode reads the file
 * from disk, so it shows edits only after complete.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * A Code implementation that works with Eclipse IFiles.
 */
public class EclipseCode implements Code {

  private IProject _project;
  private IPath _projectPath;
  private IFile _changeFile;
  private File _targetFile;
  private StringBuffer _codeBuffer = null;
  /**
   * Lowest original position the next edit may use; equal positions are allowed, so several edits
   * at one spot are accepted.
   */
  private int _minimumChangeAllowedAt = 0;
  /**
   * Net characters inserted minus deleted so far, added to original positions to find buffer
   * positions.
   */
  private int _currentOffset = 0;

  /**
   * Create an EclipseCode wrapper around a file and IDE project.
   * 
   * @param project the eclipse project.
   * @param projectLocation the location of the eclipse project being updated.
   * @param file the path to the file being changed.
   */
  public EclipseCode(IPath projectLocation, IProject project, File file) {
    _project = project;
    _projectPath = projectLocation;
    _targetFile = file;
  }

  @Override
  public void delete(int position, int length) throws CodeModificationException {
    if (position < _minimumChangeAllowedAt) {
      throw new CodeModificationException(
          "Code can only be manipulated in increasing order.");
    }
    // Example: after inserting "abc" at 5 (offset 3), deleting 2 at position 10 removes buffer
    // characters 13 to 15, leaving offset 1.
    _codeBuffer.delete(position + _currentOffset, position + length
        + _currentOffset);
    _minimumChangeAllowedAt = position;
    _currentOffset -= length;
  }

  @Override
  public void insert(int position, String content)
      throws CodeModificationException {
    if (position < _minimumChangeAllowedAt) {
      throw new CodeModificationException(
          "Code can only be manipulated in increasing order.");
    }
    _codeBuffer.insert(position + _currentOffset, content);
    int numCharsAdded = content.length();
    _minimumChangeAllowedAt = position;
    _currentOffset += numCharsAdded;
  }

  @Override
  public void start() throws CodeModificationException {
    IPath manifestPath = new Path(_targetFile.toString());
    // The target file must lie under the project location; for example,
    // projectdir/AndroidManifest.xml relative to projectdir becomes AndroidManifest.xml.
    manifestPath = manifestPath.makeRelativeTo(_projectPath);
    _changeFile = _project.getFile(manifestPath);
    try {
      _codeBuffer = new StringBuffer(FileUtils.fileToString(_targetFile));
    } catch (IOException ex) {
      throw new CodeModificationException("Error reading file to string...", ex);
    }

    _minimumChangeAllowedAt = 0;
    _currentOffset = 0;
  }

  @Override
  public void complete() throws CodeModificationException {
    try {
      // Bytes use the platform default charset; the true flags force the write even when the
      // resource is out of sync and keep local history.
      _changeFile.setContents(new ByteArrayInputStream(_codeBuffer.toString()
          .getBytes()), true, true, null);
      _changeFile.refreshLocal(IResource.DEPTH_ZERO, null);
    } catch (Exception e) {
      // The user sees an error through the status manager, and the caller still gets the
      // exception.
      StatusManager.getManager().handle(
          new Status(
              IStatus.ERROR,
              "com.crashlytics.tools.eclipse.core",
              "An error occurred adding Crashlytics to your project. If the problem persists, please contact Crashlytics support.",
              e), StatusManager.SHOW);
      throw new CodeModificationException("Error setting file contents", e);
    }
  }

  @Override
  public String getCode() throws IOException {
    return FileUtils.fileToString(_targetFile);
  }
}
