package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.project.DeobfuscationManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;

public class EclipseDeobsUploader {

    private CrashlyticsAdtPlugin _plugin;

    public EclipseDeobsUploader(CrashlyticsAdtPlugin crashlyticsAdtPlugin) {
        _plugin = crashlyticsAdtPlugin;
    }


    public void uploadProguardFile(IProject project, DeobfuscationManager deobsManager) {

        EclipseProguardConfig proguardConfig;
        try {
            proguardConfig = new EclipseProguardConfig(project);
        } catch (IOException e) {
            // Returning here is the only path that skips the upload request at the end.
            CrashlyticsAdtPlugin.log(4, "Crashlytics Build ID Updater could not determine ProGuard usage.", e);
            return;
        }

        if (proguardConfig.isObsfucationEnabled()) {
            File deobfuscationFile = proguardConfig.getDeobfuscationFile();
            // Resolving against the project directory makes lastModified and storing work on the
            // real file, rather than on a path relative to the process's working directory.
            if (!deobfuscationFile.isAbsolute()) {
                deobfuscationFile = new File(project.getLocation().toFile(), deobfuscationFile.getPath());
            }

            Date timestamp = new Date(deobfuscationFile.lastModified());
            CrashlyticsAdtPlugin.log("Crashlytics Build ID Updater completed with deobfuscation file: " +
                    deobfuscationFile + " (timestamp = " + timestamp + ")");

            try {
                deobsManager.storeDeobfuscationFile(deobfuscationFile,
                        proguardConfig.getObfuscatorId(),
                        proguardConfig.getObfuscatorVersion());
            } catch (IOException e) {
                // A failure to store is logged but does not stop the upload request below.
                CrashlyticsAdtPlugin.log(Status.ERROR, "Could not store deobfuscation file locally: " + deobfuscationFile, e);
            }
        } else {
            CrashlyticsAdtPlugin.log("Crashlytics Build ID Updater completed, ProGuard not enabled.");
        }
        // Reached whether or not ProGuard is enabled and whether or not storing succeeded, so any
        // files already stored are still uploaded.
        _plugin.startUploadingDeobfuscationFiles(0);
    }
}
