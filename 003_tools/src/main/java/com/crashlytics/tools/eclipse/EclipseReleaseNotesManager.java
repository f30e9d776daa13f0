/*
 * Supplies the Eclipse release notes locations and keeps the "new release notes available" flag in
 * a persistence provider supplied by the caller. The data directory goes to the base class. The
 * flag is read by hasReleaseNotesUpdate and written by setHasReleaseNotesUpdate. Neither method
 * caches it.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;

import java.io.File;

public class EclipseReleaseNotesManager extends ReleaseNotesManager {

    /**
     * The filename and the download endpoint are chosen from the same flag once, when the class
     * loads, so changing that flag later leaves the URL and the built-in path as they were.
     */
    private static final String RELEASE_NOTES_FILENAME =
        DeveloperTools.isFabricEnabled() ?
        "FabricEclipseReleaseNotes.html" :
        "EclipseReleaseNotes.html";

    private static final String FABRIC_DOWNLOAD_ENDPOINT =
        DeveloperTools.isFabricEnabled() ?
        "https://ssl-download-crashlytics-com.s3.amazonaws.com/android-fabric":
        "https://ssl-download-crashlytics-com.s3.amazonaws.com/android";

    /**
     * The remote URL and the built-in path are built from the same filename, so both refer to the
     * same variant of the notes.
     */
    private static final String RELEASE_NOTES_URL = FABRIC_DOWNLOAD_ENDPOINT + "/eclipse/releaseNotes/" + RELEASE_NOTES_FILENAME;

    private static final String RELEASE_NOTES_BUILTIN_PATH = "resources/files/releaseNotes/" + RELEASE_NOTES_FILENAME;

    private ReleaseNotesPersistenceProvider _prefs;

    public EclipseReleaseNotesManager(File dataDir, ReleaseNotesPersistenceProvider prefs) {
        super(dataDir);
        _prefs = prefs;
    }

    @Override
    public boolean hasReleaseNotesUpdate() {
        return _prefs.getAreNewReleaseNotesAvailable();
    }

    public void setHasReleaseNotesUpdate(boolean hasUpdate) {
        _prefs.setNewReleaseNotesAvailable(hasUpdate);
    }

    public String getReleaseNotesUrl() {
        return RELEASE_NOTES_URL;
    }

    public String getBuiltInReleaseNotesPath() {
        return RELEASE_NOTES_BUILTIN_PATH;
    }

    public interface ReleaseNotesPersistenceProvider {
        public boolean getAreNewReleaseNotesAvailable();
        public void setNewReleaseNotesAvailable(boolean newReleaseNotesAvailable);
    }


}
