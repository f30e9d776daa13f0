/*
 * Adds or refreshes the Crashlytics SDK jar in an Eclipse project as a single onboarding workspace
 * change. getOnboarder wraps one such change in an EmptyOnboarder. applyChange runs the superclass
 * change first, then asks the IDE for the project's persisted SDK. When none exists, it targets
 * crashlytics.jar in the project's libs folder, creating that folder if needed; otherwise it first
 * removes the existing jar's classpath entry. The SDK manager then copies the cached SDK to that
 * target, and the project is refreshed only if a copy happened. Any exception is wrapped in
 * OnboardException.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.FileBasedSDK;
import com.crashlytics.tools.android.PersistedSDK;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.onboard.EmptyOnboarder;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.SdkWorkspaceChange;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;
import com.crashlytics.tools.eclipse.EclipseIde;
import com.crashlytics.tools.eclipse.EclipseIdeProject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * WorkspaceChange implementation for the Eclipse IDE
 */
public class EclipseWorkspaceChange extends SdkWorkspaceChange {

  private IJavaProject _javaProject;
  private EclipseIdeProject _ideProject;
  private EclipseIde _ide;

  public EclipseWorkspaceChange(String apiKeyToOnboard, SDKManager sdkManager,
      EclipseIde ide, EclipseIdeProject ideProject, IJavaProject javaProject) {
    super(apiKeyToOnboard, sdkManager);
    _ide = ide;
    _ideProject = ideProject;
    _javaProject = javaProject;
  }

  /**
   * Each call to getWorkspaceChanges builds a new EclipseWorkspaceChange from the captured
   * arguments and returns it as the only element of the list.
   */
  public static Onboarder getOnboarder(final String apiKeyToOnboard,
      final SDKManager manager,
      final EclipseIde ide,
      final EclipseIdeProject ideProject,
      final IJavaProject javaProject) {
    return new EmptyOnboarder() {
      @Override
      public List<WorkspaceChange> getWorkspaceChanges() {
        return Collections.<WorkspaceChange>singletonList(
            new EclipseWorkspaceChange(apiKeyToOnboard,
                manager,
                ide,
                ideProject,
                javaProject));
      }
    };
  }

  @Override
  public void applyChange() throws OnboardException {
    try {
      super.applyChange();

      CrashlyticsAdtPlugin.log("Crashlytics has an SDK available to use in build system updates.");

      PersistedSDK persistedSdk = _ide.getProjectCrashlyticsSDK(_ideProject);
      if (!persistedSdk.exists()) {
        IFolder libsDir = getLibsDir(_javaProject);
        // If one doesn't exist, do a copy from the latest available.
        IFile sdkJarIFile = libsDir.getFile("crashlytics.jar");
        // The jar need not exist yet; the FileBasedSDK only names the destination on disk that the
        // copy below writes.
        persistedSdk = new FileBasedSDK(sdkJarIFile.getRawLocation().toFile());
      } else {
        // If one exists, remove it from the build path before updating it.
        IFile sdkJarIFile =
            getIFile(persistedSdk.getLocation().getAbsolutePath());
        // The existing jar's absolute disk path is mapped back to a workspace file, so its
        // build-path entry can be matched.
        removeFromBuildPath(_javaProject, sdkJarIFile);
      }
      boolean copied =
          getSdkManager().copyCachedSDK(_apiKeyToOnboard, persistedSdk);
      if (copied) {
        // The full refresh lets Eclipse's resource tree pick up files the copy changed on disk.
        _javaProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        DeveloperTools.logD("Updated Crashlytics SDK for "
            + _ideProject.getName());
      } else {
        DeveloperTools.logD("No updates to Crashlytics SDK found for "
            + _ideProject.getName());
      }
    } catch (Exception e) {
      throw new OnboardException(
          "An Exception occurred while attempting to add Crashlytics to the build path", e);
    }
  }

  /**
   * Retrieves an IFolder (either "libs" or "Libs") for throwing items in to.
   */
  public static IFolder getLibsDir(IJavaProject javaProject)
      throws CoreException {
    // Grab (or create) the libs directory
    IFolder libsDir = javaProject.getProject().getFolder(
        EclipseOnboardingConstants.PROJECT_LIB_DIRECTORY);
    // The lower-case folder is preferred, "Libs" is used only when "libs" is missing, and when
    // neither exists the lower-case one is created.
    if (libsDir.exists()) {
      return libsDir;
    }
    IFolder libsDirCapitalized = javaProject.getProject().getFolder(
        EclipseOnboardingConstants.PROJECT_LIB_DIRECTORY_CAPITALIZED);
    if (libsDirCapitalized.exists()) {
      return libsDirCapitalized;
    }
    // The true arguments force creation even if the workspace is out of sync and create the folder
    // locally on disk.
    libsDir.create(true, true, null);
    return libsDir;
  }

  /**
   * Removes a JAR from the given {@link IJavaProject} based on the Eclipse relative path.
   */
  private static void removeFromBuildPath(IJavaProject javaProject,
                                          IFile jarFile)
      throws JavaModelException {

    boolean change = false;
    List<IClasspathEntry> entries = new LinkedList<IClasspathEntry>();
    IClasspathEntry[] rawClasspath = javaProject.getRawClasspath();
    IPath jarPath = jarFile.getRawLocation();

    for (IClasspathEntry entry : rawClasspath) {
      // Example: an entry /app/libs/crashlytics.jar becomes app/libs/crashlytics.jar (3 segments);
      // a jar at /ws/root/app/libs/crashlytics.jar (6 segments) loses its first 3 segments, the
      // two paths match, and the entry is dropped.
      IPath entryPath = entry.getPath().makeRelative();
      IPath relativeJarPath =
          jarPath.removeFirstSegments(jarPath.segmentCount()
              - entryPath.segmentCount());

      if (entryPath.equals(relativeJarPath)) {
        CrashlyticsAdtPlugin.log("Removing Crashlytics classpath entry: " + entry);
        change = true;
        continue;
      }
      entries.add(entry);
    }

    // Every matching entry is left out, and the classpath is rewritten only when at least one was
    // removed.
    if (change) {
      javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries
          .size()]), null);
    }
  }

  private static IFile getIFile(String path) {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IPath location = Path.fromOSString(path);
    // getFileForLocation maps an absolute file-system location to the workspace file that holds
    // it.
    return workspace.getRoot().getFileForLocation(location);
  }
}
