/*
 * Regenerates a project's Crashlytics build ID before each build and export, and uploads the
 * ProGuard file once an export finishes. Eclipse drives it through the listener callbacks. The
 * shared _exporting flag ties these callbacks together: preExport raises it after writing a fresh
 * ID, so builds run during the export leave that ID untouched, and postExport clears it before
 * uploading. IOExceptions in each callback are logged rather than thrown.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AbstractAndroidIde;
import com.crashlytics.tools.ide.android.AndroidIde;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

public class BuildIdUpdater implements ProjectAssemblyListener {

  private final AndroidIde _ide;
  private IdeProjectProvider _provider;
  private EclipseDeobsUploader _deobsUploader;

  // Makes sure that "regular" builds triggered during an export
  // do not update the buildId.
  private boolean _exporting = false;

  public BuildIdUpdater(AndroidIde ide, IdeProjectProvider provider,
      EclipseDeobsUploader deobsUploader) {
    _ide = ide;
    _provider = provider;
    _deobsUploader = deobsUploader;
  }

  @Override
  public void preBuild(IProject project) {
    // While an export is in progress, builds keep the build ID that preExport wrote instead of
    // generating another.
    if (!_exporting) {
      try {
        if (null != project) {
          DeveloperTools.logD("Executing pre-compilation Crashlytics task for " + project.getName()
              + ".");
        } else {
          DeveloperTools.logD("Executing pre-compilation Crashlytics task.");
        }
        AndroidProject androidProj = createAndroidProject(project);
        String apiKey = AbstractAndroidIde.getApiKey(androidProj);
        // Only projects with an API key get a new build ID; without one nothing is written and
        // only the debug line is logged.
        if (apiKey != null) {
          UUID buildId = androidProj.updateBuildId();
          CrashlyticsAdtPlugin.log("Updating Crashlytics-specific resources for "
              + project.getName() + " (" + buildId + ")");
        }
      } catch (IOException e) {
        CrashlyticsAdtPlugin.log(IStatus.ERROR,
            "Failed to update resources for " + project.getName(), e);
      }
    } else {
      DeveloperTools.logD("Skipped pre-compilation Crashlytics task (during exporting.)");
    }
  }

  @Override
  public void postBuild(IProject project) {
    // Nothing to do here;
  }

  @Override
  public void preExport(IProject project) {
    DeveloperTools.logD("Executing pre-export Crashlytics task.");
    try {
      AndroidProject androidProj = createAndroidProject(project);
      String apiKey = AbstractAndroidIde.getApiKey(androidProj);
      if (apiKey != null) {
        // The flag is raised only when a key is found, and postExport clears it under the same
        // check, so both callbacks must find the key for the flag to be reset.
        _exporting = true;
        androidProj.updateBuildId();
      }
    } catch (IOException e) {
      CrashlyticsAdtPlugin.log(IStatus.ERROR,
          "An error occurred while attempting to update the Crashlytics buildId.", e);
    }
  }

  @Override
  public void postExport(IProject project) {
    DeveloperTools.logD("Executing post-export Crashlytics task.");
    try {
      AndroidProject androidProj = createAndroidProject(project);
      String apiKey = AbstractAndroidIde.getApiKey(androidProj);
      if (apiKey != null) {
        // Set exporting flag to false so we do not interfere with "regular" builds that happen after
        // (or during?) exporting.
        _exporting = false;
        // The flag is already cleared here, so a failing upload cannot leave builds blocked.
        _deobsUploader.uploadProguardFile(project, androidProj);
      }
    } catch (IOException e) {
      CrashlyticsAdtPlugin.log(IStatus.ERROR,
          "An error occurred while attempting to perform the post export task.", e);
    }
  }

  /**
   * Returns null for a null project or when the provider has no matching IDE project; callers pass
   * that straight to getApiKey.
   */
  private AndroidProject createAndroidProject(IProject proj) throws IOException {
    if (null == proj) {
      return null;
    }

    IdeProject ideProj = _provider.findProject(proj);
    if (null == ideProj) {
      return null;
    }

    return _ide.createAndroidProject(ideProj);
  }

  @Override
  public void dispose() {
  }

}
