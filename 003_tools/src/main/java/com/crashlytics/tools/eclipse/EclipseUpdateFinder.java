/*
 * Checks for updates to two installed plugin parts, the bootstrapper feature and the managed
 * components, and downloads them. Both checks run the same pipeline: ask the IDE for newer
 * software on the configured platform, stage its release notes, download the archive, check that
 * it is a zip, then commit the notes and return the file with its new version. Any failed step
 * yields null, which callers receive as no update.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.api.Software;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.UpdateId;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.UpdateFinder;
import com.crashlytics.tools.eclipse.updater.UpdaterPlugin;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;

public class EclipseUpdateFinder implements UpdateFinder {

    private final AndroidIde _ide;
    private UpdateId _updateId;

    public EclipseUpdateFinder(AndroidIde ide, UpdateId updateId) {
        _ide = ide;
        _updateId = updateId;
    }

    /**
     * Notes are staged before the download but committed only after the zip check passes, so the
     * prompt never gets notes for an update that was thrown away.
     */
    protected FileUpdate findIntegration(String integration, String currentVersion) {
        try {
            // First we check whether an update is available.
            Software sw = _ide.findPlatformUpdate(_updateId.platform, integration, currentVersion);
            // A null lookup result means there is no newer software, so nothing is downloaded.
            if (sw == null) {
                return null;
            }

            // Download release notes for the software
            ReleaseNotesManager releaseNotesManager = _ide.getReleaseNotesManager();
            Optional<StageableReleaseNotes> releaseNotesDownloaded =
                    releaseNotesManager.downloadPluginReleaseNotes(_updateId.isFabricFlavored);

            // Missing release notes abort the whole update, even when newer software was found.
            if (!releaseNotesDownloaded.isPresent()) {
                DeveloperTools.logW("Failed to download release notes during managed plugin/bootstrap update - "
                        + "propagating failure to entire download.", null);
                return null;
            }

            // Download the plugin feature update
            File file = _ide.downloadSoftware(sw);
            if (file == null) {
                return null;
            }

            // Determine if the downloaded file is a valid archive
            if (!FileUtils.isValidZip(file)) {
                CrashlyticsAdtPlugin.log(IStatus.WARNING, "Invalid zip file for integration: " + file, null);
                // The invalid archive is deleted so it is not left on disk as if it were a usable
                // download.
                file.delete();
                return null;
            }

            // Commit the release note and let the prompt show them
            releaseNotesDownloaded.get().commit();
            return new FileUpdate(file, sw.getLatestVersion());
        } catch (IOException e) {
            CrashlyticsAdtPlugin.log(IStatus.WARNING, "Unexpected exception finding feature update.", e);
        }

        return null;
    }

    @Override
    public FileUpdate findBootstrapperUpdate() {
        // The bootstrapper is compared against the updater plugin's feature version and the
        // components against its managed-plugins version; both use the same UpdateId.
        return findIntegration(_updateId.pluginId, UpdaterPlugin.getDefault().getFeatureVersion().toString());
    }

    @Override
    public FileUpdate findComponentsUpdate() {
        return findIntegration(_updateId.managedId, UpdaterPlugin.getDefault().getManagedPluginsVersion().toString());
    }

}
