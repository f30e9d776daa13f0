/*
 * Builds release-notes objects for the IDE plugin. The static factory makes sure a release-notes
 * directory exists under the data directory. Plugin notes get a preference-backed flag keyed by
 * flavor. Kit notes map to one HTML file per kit identifier in that same directory.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.api.KitApi;
import com.crashlytics.tools.android.KitReleaseNotes;
import com.crashlytics.tools.android.PluginReleaseNotes;
import com.crashlytics.tools.android.ReleaseNotes;
import com.crashlytics.tools.android.ReleaseNotesFactory;
import com.crashlytics.tools.android.StageableReleaseNotes;

import java.io.File;

import org.osgi.service.prefs.Preferences;

public class EclipseReleaseNotesFactory implements ReleaseNotesFactory {

    public static EclipseReleaseNotesFactory create(File dataDirectory, String platform, Preferences prefs, KitApi
            kitApi) {
        // The directory is always the same fixed child of dataDirectory, so factories built from
        // one data directory share their notes files.
        File releaseNotesDirectory = new File(dataDirectory, ".release_notes");

        if (!releaseNotesDirectory.exists()) {
            // mkdirs also creates missing parents, so a data directory that does not exist yet
            // still gets its notes directory.
            releaseNotesDirectory.mkdirs();
        }

        return new EclipseReleaseNotesFactory(releaseNotesDirectory, platform, prefs, kitApi);
    }

    /**
     * Each flavor has its own preference key, so marking one flavor's notes as updated leaves the
     * other flavor's flag untouched.
     */
    public static final String hasUpdatedReleaseNotesKey(boolean isFabricNotes) {
        return isFabricNotes ? "com.crashlytics.tools.ide.Ide.HAS_UPDATED_FABRIC_RELEASE_NOTES" :
                "com.crashlytics.tools.ide.Ide.HAS_UPDATED_RELEASE_NOTES";
    }

    private final File _releaseNotesDir;
    private final String _platform;
    private Preferences _prefs;
    private KitApi _kitApi;

    public EclipseReleaseNotesFactory(File releaseNotesDir, String platform, Preferences prefs, KitApi kitApi) {
        _releaseNotesDir = releaseNotesDir;
        _platform = platform;
        _prefs = prefs;
        _kitApi = kitApi;
    }

    @Override
    public StageableReleaseNotes createPluginReleaseNotes(boolean isFabricNotes) {
        return PluginReleaseNotes.create(_releaseNotesDir, isFabricNotes, _platform,
                new PreferencesPersistedFlag(_prefs, hasUpdatedReleaseNotesKey(isFabricNotes)));
    }

    @Override
    public ReleaseNotes createKitReleaseNotes(String identifier, String version) {
        // The identifier goes into the file name unchanged, so "abc" maps to
        // ReleaseNotes-abc.html; the version is passed on to KitReleaseNotes only.
        File file = new File(_releaseNotesDir, "ReleaseNotes-" + identifier + ".html");
        return new KitReleaseNotes(_kitApi, identifier, version, file);
    }
}
