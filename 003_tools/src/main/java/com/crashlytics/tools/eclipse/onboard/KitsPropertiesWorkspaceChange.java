/*
 * Makes sure a project's kits.properties file exists and lists every requested kit, then hands the
 * file to the kit updater. getOnboarder wraps one instance as the sole workspace change of an
 * otherwise empty onboarder. applyChange creates the file with a header if it is absent, reads the
 * kits already listed, appends group:artifact:version lines for kits whose group:artifact is not
 * yet present, then calls get() on what the updater returns. Any failure along the way surfaces as
 * an OnboardException.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.EmptyOnboarder;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.eclipse.library.IvyKitUpdater;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Updates the Ivy kits descriptor file.
 * 
 */
public class KitsPropertiesWorkspaceChange implements WorkspaceChange {

  /**
   * Written only when the file is first created; kit entries are appended after this header.
   */
  public static final String INITIAL_CONTENTS =
      "# This file describes the kits for your project.\n# Commit this and the kits folder into source control.\n";

  private final List<Kit> _kits;
  private final IJavaProject _javaProject;
  private final IvyKitUpdater _updater;
  private final Callback<Progress> _progressIndicator;

  private KitsPropertiesWorkspaceChange(List<Kit> kits, IJavaProject javaProject,
      IvyKitUpdater updater, Callback<Progress> progressIndicator) {
    _kits = kits;
    _javaProject = javaProject;
    _updater = updater;
    _progressIndicator = progressIndicator;
  }

  public static Onboarder getOnboarder(final List<Kit> kits, final IJavaProject javaProject,
      final IvyKitUpdater updater, final Callback<Progress> progressIndicator) {
    // Each call to getWorkspaceChanges builds a fresh change from the captured arguments.
    return (new EmptyOnboarder() {
      @Override
      public List<WorkspaceChange> getWorkspaceChanges() {
        return Collections.singletonList((WorkspaceChange) new KitsPropertiesWorkspaceChange(kits,
            javaProject, updater, progressIndicator));
      }
    });
  }

  @Override
  public void applyChange() throws OnboardException {
    try {
      // Creation must come first because findMissingKits reads the file from its location on disk.
      IFile descriptorFile = createFile("kits.properties");
      insertKits(descriptorFile,
          findMissingKits(descriptorFile.getLocation().toFile(), _kits));
      // Runs after the append, so the updater sees the newly added entries.
      _updater.update(JavaCore.create(descriptorFile.getProject()),
          descriptorFile.getLocation().toFile(), false, _progressIndicator).get();
    } catch (Exception e) {
      // Wraps every failure, including one raised by get() on the update result.
      throw new OnboardException("Unable to create kits.properties", e);
    }
  }

  private static List<Kit> findMissingKits(File kitsPropertiesFile, List<Kit> expectedKits)
      throws IOException {
    List<Kit> result = Lists.newArrayList();
    // Keys are group:artifact only, so a listed com.a:b:1.0 means a requested com.a:b:2.0 is
    // treated as present and never added.
    Set<String> existing = asVersionlessArtifacts(IvyKitUpdater.extractKits(kitsPropertiesFile));
    for (Kit entry : expectedKits) {
      // Duplicates within expectedKits are not collapsed, so a kit requested twice is appended
      // twice.
      if (!existing.contains(entry.getGroupId() + ":" + entry.getArtifactId())) {
        result.add(entry);
      }
    }
    return result;
  }

  private static void insertKits(IFile descriptorFile, List<Kit> missingKits)
      throws CoreException {
    // With nothing missing the file is left untouched.
    if (missingKits.isEmpty()) {
      return;
    }
    StringBuilder newEntries = new StringBuilder();
    for (Kit kit : missingKits) {
      newEntries.append(
          kit.getGroupId() + ":" + kit.getArtifactId() + ":" + kit.getVersion() + "\n");
    }
    // getBytes uses the platform default charset.
    ByteArrayInputStream contentStream = new ByteArrayInputStream(newEntries.toString().getBytes());
    // KEEP_HISTORY records the previous contents in the workspace local history before appending.
    descriptorFile.appendContents(contentStream, IFile.KEEP_HISTORY, null);
  }

  private IFile createFile(String fileName) throws CoreException {
    IFile file = _javaProject.getProject().getFile(fileName);
    if (!file.exists()) {
      DeveloperTools.logD(fileName + ": doesn't exist - creating");
      ByteArrayInputStream contentStream = new ByteArrayInputStream(INITIAL_CONTENTS.getBytes());
      // A force value of false means creation does not override a resource that is out of sync
      // with the file system.
      file.create(contentStream, false, null);
    } else {
      DeveloperTools.logD(fileName + ": exists");
    }
    return file;
  }

  /**
   * Converts the given module ids into a set of version-less Maven-style coordinates.
   * 
   * @param kitsProperties the module ids extracted from the {@code "kits.properties"} file.
   * @return the version-less Maven-style coordinates.
   */
  private static Set<String> asVersionlessArtifacts(ModuleRevisionId[] kitsProperties) {
    Set<String> kits = Sets.newHashSet();
    for (ModuleRevisionId module : kitsProperties) {
      // Builds the same group:artifact key that findMissingKits checks against.
      kits.add(module.getOrganisation() + ":" + module.getName());
    }
    return kits;
  }

}
