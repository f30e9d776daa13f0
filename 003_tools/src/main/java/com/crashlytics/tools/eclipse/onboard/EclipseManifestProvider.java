/*
 * Gives onboarding access to an Eclipse project's Android manifest in two ways. Parsed data and
 * the manifest File come from an AndroidProject that EclipseIde builds from the IDE project on
 * each call. The raw text and stream are read instead from the workspace resource
 * AndroidManifest.xml at the project root, and reading is refused while an editor holds unsaved
 * changes to it. getManifestCode joins the two paths by wrapping the AndroidProject's manifest
 * file in an EclipseCode rooted at the project location. IOException and CoreException are
 * rethrown as ManifestIOException with a user-facing message.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestData.ManifestIOException;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.eclipse.EclipseIde;
import com.crashlytics.tools.eclipse.EclipseIdeProject;
import com.crashlytics.tools.eclipse.utils.EclipseFileUtils;
import com.crashlytics.tools.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class EclipseManifestProvider implements ManifestProvider {

  // Class Members
  //

  private IProject _javaProject;
  private EclipseIdeProject _ideProject;
  private EclipseIde _ide;


  // Constructors
  //

  public EclipseManifestProvider(EclipseIde Ide,
      EclipseIdeProject IdeProject,
      IProject JavaProject) {
    _ide = Ide;
    _ideProject = IdeProject;
    _javaProject = JavaProject;
  }


  // Interface Methods
  //

  @Override
  public ManifestData getManifestData() throws ManifestIOException {
    try {
      return getAndroidProject().getManifestData();
    } catch (IOException e) {
      throw new ManifestIOException(
          "Crashlytics could not retrieve the manifest data from the android project.");
    }
  }

  @Override
  public InputStream getManifestStream() throws ManifestIOException {
    // Goes through getManifestString, so the unsaved-editor check applies, and encodes with the
    // platform default charset.
    return new ByteArrayInputStream(getManifestString().getBytes());
  }

  @Override
  public File getManifestFile() throws ManifestIOException {
    try {
      return getAndroidProject().getManifestFile();
    } catch (IOException e) {
      throw new ManifestIOException(
          "Crashlytics could not retrieve the manifest file from the android project.");
    }
  }


  // Helper Methods
  //

  private AndroidProject getAndroidProject() throws IOException {
    // Nothing is cached, so every manifest query builds a fresh AndroidProject.
    return _ide.createAndroidProject(_ideProject);
  }

  public String getManifestString() throws ManifestIOException {
    // Get the manifest file and ensure it has been saved
    IFile manIFile = _javaProject.getProject().getFile("AndroidManifest.xml");
    // getContents reads the saved workspace file, so an open editor with unsaved changes would
    // leave the returned text stale; failing here makes that visible.
    if (EclipseFileUtils.hasDirtyBuffer(manIFile.getFullPath(),
        LocationKind.IFILE)) {
      throw new ManifestIOException(
          "Crashlytics could not read the manifest. Has it been modified and not saved?");
    }

    try {
      return FileUtils.streamToString(manIFile.getContents());
    } catch (CoreException e) {
      throw new ManifestIOException("Crashlytics could not read the manifest.");
    }
  }

  @Override
  public Code getManifestCode() throws ManifestIOException {
    IProject project = _javaProject.getProject();
    // EclipseCode.start makes this file relative to the project location, so the manifest file
    // must sit under the project directory.
    return new EclipseCode(project.getLocation(), project, getManifestFile());
  }

}
