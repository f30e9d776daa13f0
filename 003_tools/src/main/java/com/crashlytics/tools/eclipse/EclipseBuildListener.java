package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AbstractAndroidIde;
import com.crashlytics.tools.ide.android.AndroidIde;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

public class EclipseBuildListener implements ProjectAssemblyListener {

    private final AndroidIde _ide;
    private IdeProjectProvider _provider;
    /**
     * True only between a preExport that found an API key and the next postExport; while it is
     * true, preBuild does nothing but log.
     */
    private boolean _exporting = false;
    private EclipseDeobsUploader _deobsUploader;


    public EclipseBuildListener(AndroidIde ide, IdeProjectProvider provider,
            EclipseDeobsUploader deobsUploader) {
        _ide = ide;
        _provider = provider;
        _deobsUploader = deobsUploader;
    }


    @Override
    public void dispose() {
    }


    @Override
    public void preBuild(IProject project) {
        if (!_exporting) {
            try {
                if (project != null) {
                    DeveloperTools.logD("Executing pre-compilation Crashlytics task for "
                            + project.getName() + ".");
                } else {
                    DeveloperTools
                    .logD("Executing pre-compilation Crashlytics task.");
                }
                // A null project yields a null IdeProject and then a null AndroidProject, which is
                // what reaches getApiKey.
                IdeProject ideProject = getIdeProject(project);
                AndroidProject androidProject = createAndroidProject(ideProject);
                DeveloperTools.logD("Android project for pre-build is: "
                        + androidProject);
                String apiKey = AbstractAndroidIde.getApiKey(androidProject);
                if (apiKey != null) {
                    AndroidBuildHandler handler = _ide
                            .getBuildHandler(androidProject);
                    if (handler != null) {
                        // The build id comes from the resources just updated and is only used in
                        // the log line below.
                        String buildId = handler.updateBuildResources()
                                .getBuildId();
                        // Called after the resource update, so the event is recorded for the build
                        // id written in this step.
                        handler.notifyBuildEvent();
                        DeveloperTools
                                .logD("Updating Crashlytics-specific resources for "
                                        + project.getName()
                                        + " ("
                                        + buildId
                                        + ")");
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught, so other exceptions from the lookup or the handler
                // propagate to the caller.
                DeveloperTools.logE("Failed to update resources for "
                        + project.getName(), e);
            }
        } else {
            DeveloperTools
                    .logD("Skipped pre-compilation Crashlytics task (during exporting.)");
        }
    }


    @Override
    public void postBuild(IProject project) {
    }


    @Override
    public void preExport(IProject project) {
        DeveloperTools.logD("Executing pre-export Crashlytics task.");
        try {
            IdeProject ideProject = getIdeProject(project);
            AndroidProject androidProject = createAndroidProject(ideProject);
            String apiKey = AbstractAndroidIde.getApiKey(androidProject);
            if (apiKey != null) {
                // The flag below is set even when no handler is returned, so pre-build work is
                // still suppressed for this export.
                AndroidBuildHandler buildHandler = _ide
                        .getBuildHandler(androidProject);

                // force generation of buildId
                _exporting = true;
                // While _exporting is set, preBuild skips its own update, so the build id written
                // here is not replaced by a compile that runs before postExport.
                if (buildHandler != null) {
                    buildHandler.updateBuildResources();
                    buildHandler.notifyBuildEvent();
                }
            }
        } catch (IOException e) {
            DeveloperTools
                    .logE("An error occurred while attempting to update the Crashlytics buildId.",
                            e);
        }
    }

    @Override
    public void postExport(IProject project) {
        DeveloperTools.logD("Executing post-export Crashlytics task.");
        // Cleared first so that a failure in the project lookup or in uploading cannot leave
        // pre-build tasks disabled.
        _exporting = false;
        try {
            IdeProject ideProject = getIdeProject(project);
            AndroidProject androidProject = createAndroidProject(ideProject);
            String apiKey = AbstractAndroidIde.getApiKey(androidProject);
            if (apiKey != null) {
                DeobfuscationManager deobsManager = _ide
                        .getDeobsManager(androidProject);
                // Passes the original Eclipse project, not the resolved one, because the uploader
                // reads the ProGuard settings and location from it.
                _deobsUploader.uploadProguardFile(project, deobsManager);
            }
        } catch (IOException e) {
            DeveloperTools
                    .logE("An error occurred while attempting to perform the post export task.",
                            e);
        }
    }

    /**
     * Passes null through, so the callbacks need no separate null check before the API key lookup.
     */
    private IdeProject getIdeProject(IProject proj) throws IOException {
        if (proj == null) {
            return null;
        }
        IdeProject ideProj = _provider.findProject(proj);
        return ideProj;
    }

    /**
     * Returns null for a null project, so a missing lookup result is carried through to the API
     * key check.
     */
    private AndroidProject createAndroidProject(IdeProject project) throws IOException {
        if (project == null) {
            return null;
        }

        AndroidProject androidProject = _ide.createAndroidProject(project);
        return androidProject;
    }
}
