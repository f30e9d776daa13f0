/*
 * Onboards an Android project by reading its manifest straight from disk, building a manifest
 * change from the file contents plus the inherited block changes. Starting Crashlytics from an
 * activity is refused.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileAndroidOnboarder extends AndroidOnboarder {
    private AndroidProject _project;

    public FileAndroidOnboarder(String apiKey, AndroidProject project) {
        super(apiKey);
        _project = project;
    }

    @Override
    protected CodeChange createManifestChange() throws OnboardException {
        try {
            final FileCode fileCode = new FileCode(getManifestFile());
            final List<CodeChange.BlockChange> changes = getBlockChanges();
            return new CodeChange(getManifestFile().getName(), fileCode, changes);
        } catch (ManifestData.ManifestIOException e) {
            throw new OnboardException(e.getMessage(), e);
        }
    }

    @Override
    protected CodeChange createStartCrashlyticsChange() throws OnboardException {
        // Always throws, so callers must not request an activity change from this onboarder.
        throw new UnsupportedOperationException("Crashlytics cannot onboard activities via the command line.");
    }

    @Override
    public String getManifestString() throws ManifestData.ManifestIOException {
        try {
            // Without an explicit charset, the file is decoded in the platform default encoding.
            return FileUtils.readFileToString(_project.getManifestFile());
        } catch (IOException e) {
            // The I/O failure is kept as the cause.
            throw new ManifestData.ManifestIOException("Crashlytics could not process manifest file. ", e);
        }
    }

    @Override
    protected AndroidProject getAndroidProject() throws IOException {
        return _project;
    }
}
