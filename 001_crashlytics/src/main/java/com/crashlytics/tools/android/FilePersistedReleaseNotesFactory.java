/*
 * Creates release-notes objects whose files live under one .release_notes directory. Plugin notes
 * get a marker file per variant, and kit notes get one HTML file named after their package.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.KitApi;

import java.io.File;

public class FilePersistedReleaseNotesFactory implements ReleaseNotesFactory {
    private final File _releaseNotesDir;
    private final KitApi _kitApi;
    private final String _platform;

    /**
     * Creates the directory if it is absent, so later downloads have a parent directory; an
     * existing directory is reused as is.
     */
    public static FilePersistedReleaseNotesFactory create(final File dataDir, final String platform, KitApi kitApi)
    {
        File releaseNotesDir = new File(dataDir, ".release_notes");
        if (!releaseNotesDir.exists())
        {
            releaseNotesDir.mkdirs();
        }

        return new FilePersistedReleaseNotesFactory(platform, releaseNotesDir, kitApi);
    }

    public FilePersistedReleaseNotesFactory(final String platform, final File releaseNotesDir, KitApi kitApi) {
        _platform = platform;
        _releaseNotesDir = releaseNotesDir;
        _kitApi = kitApi;
    }

    @Override
    public PluginReleaseNotes createPluginReleaseNotes(boolean isFabricNotes) {
        return PluginReleaseNotes.create(_releaseNotesDir, isFabricNotes, _platform,
                new FilePersistedFlag(new File(_releaseNotesDir, getReleaseNotesMarkerName(isFabricNotes))));
    }

    @Override
    public ReleaseNotes createKitReleaseNotes(String packageName, String version) {
        // For example, package com.example.kit maps to ReleaseNotes-com.example.kit.html, so a
        // later version of the same package reuses that file name.
        File releaseNotesFile = new File(_releaseNotesDir, "ReleaseNotes-" + packageName + ".html");
        return new KitReleaseNotes(_kitApi, packageName, version, releaseNotesFile);
    }

    private static String getReleaseNotesMarkerName(boolean isFabricNotes) {
        return isFabricNotes ? ".hasFabricUpdate" : ".hasUpdate";
    }
}
