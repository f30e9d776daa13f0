/*
 * Manages one variant of the plugin release notes as a staged file. download writes into a
 * temporary .dl file. commit then moves that content to the local HTML file when it differs, and a
 * persisted flag records whether an update is pending. Each change of the flag is reported to the
 * single listener, if one is set. Callers are expected to call download before commit. getInput
 * reads only the committed file, never the temporary one.
 */
package com.crashlytics.tools.android;

import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PluginReleaseNotes implements StageableReleaseNotes {
    private final String _pluginReleaseNotesUrl;
    private final File _localFileName;
    private final File _localTempFile;
    private final String _builtInPath;
    private final PersistedFlag _marker;
    private ReleaseNotesListener _listener;

    /**
     * Derives the URL, the local and temporary files and the built-in path from isFabricNotes and
     * platform, so the two variants never share files.
     */
    public static PluginReleaseNotes create(File releaseNotesDir,
                                            boolean isFabricNotes,
                                            String platform,
                                            PersistedFlag diskBasedMarker)
    {
        return new PluginReleaseNotes(getReleaseNotesUrl(isFabricNotes, platform),
                new File(releaseNotesDir, getLocalReleaseNotesFileName(isFabricNotes)),
                new File(releaseNotesDir, getLocalReleaseNotesFileNameTmp(isFabricNotes)),
                getBuiltInReleaseNotesPath(isFabricNotes, platform),
                diskBasedMarker);
    }

    public PluginReleaseNotes(String pluginReleaseNotesUrl,
                              File localFilename,
                              File localTempFile,
                              String builtInPath,
                              PersistedFlag marker)
    {
        _pluginReleaseNotesUrl = pluginReleaseNotesUrl;
        _localFileName = localFilename;
        _localTempFile = localTempFile;
        _builtInPath = builtInPath;
        _marker = marker;
        _listener = null;
    }


    @Override
    public boolean download() {
        // Downloads into the temporary file, not the committed one, so a failed download cannot
        // damage the notes currently shown.
        DeveloperTools.logD("Downloading release notes from " + _pluginReleaseNotesUrl + " to " + _localTempFile.getAbsolutePath());
        try
        {
            boolean downloadSuccess = DeveloperTools.getWebApi().downloadFile(new URL(_pluginReleaseNotesUrl), _localTempFile);
            if (!downloadSuccess)
            {
                // A false result is turned into an IOException so that a single catch block
                // handles logging and cleanup.
                throw new IOException("Failed to download release notes");
            }
            return true;
        } catch (IOException e) {
            DeveloperTools.logW("Download was not successful", e);
            // Deletes the partial temporary file so a later commit cannot pick it up.
            _localTempFile.delete();
            return false;
        }
    }

    @Override
    public void commit() throws IOException
    {
        // The returned boolean is taken to mean the local file was replaced with new content.
        boolean fileCommitSuccess = FileUtils.commitFileIfDifferent(_localFileName, _localTempFile);
        DeveloperTools.logD(_localFileName + " was " + (fileCommitSuccess ? "" : " not") + " committed to " + _localFileName);
        // An update flag that is already set stays set, even when nothing new was committed, so a
        // pending update survives until clearUpdate.
        setHasReleaseNotesUpdate(fileCommitSuccess || isUpdated());
    }

    @Override
    public InputStream getInput() throws IOException {
        // The caller must close the stream; if nothing has been committed yet, FileInputStream
        // throws FileNotFoundException.
        return new FileInputStream(_localFileName);
    }

    @Override
    public String getBuiltInPath() {
        return _builtInPath;
    }

    @Override
    public boolean isUpdated() {
        return _marker.get();
    }

    @Override
    public void clearUpdate() throws IOException {
        setHasReleaseNotesUpdate(false);
    }

    /**
     * The marker is written before the listener is called, so listeners that read isUpdated see
     * the new value; if set throws, no listener is notified.
     */
    private void setHasReleaseNotesUpdate(boolean hasReleaseNotesUpdate) throws IOException {
        _marker.set(hasReleaseNotesUpdate);
        if (_listener != null) {
            if (hasReleaseNotesUpdate) {
                _listener.releaseNotesUpdated(this);
            } else {
                _listener.releaseNotesCleared(this);
            }
        }
    }

    @Override
    public void setListener(ReleaseNotesListener releaseNotesListener) {
        this._listener = releaseNotesListener;
    }

    /**
     * Example with platform "Android": plain notes give the base plus
     * /android/android/releaseNotes/AndroidReleaseNotes.html, while isFabricNotes gives
     * /android-fabric/android/releaseNotes/FabricAndroidReleaseNotes.html.
     */
    protected static String getReleaseNotesUrl(boolean isFabricNotes, String platform) {
        return getFabricDownloadEndpoint(isFabricNotes) + "/" + platform.toLowerCase() + "/releaseNotes/" + getRemoteReleaseNotesFileName(isFabricNotes, platform);
    }

    protected static String getFabricDownloadEndpoint(boolean isFabricNotes) {
        // The base can be overridden with the crashlytics.downloadUrl system property; the variant
        // suffix is always appended after it.
        return System.getProperty("crashlytics.downloadUrl", "https://ssl-download-crashlytics-com.s3.amazonaws.com")
            + (isFabricNotes ? "/android-fabric" : "/android");
    }

    protected static String getLocalReleaseNotesFileName(boolean isFabricNotes) {
        // Plain notes use release_notes.html and the other variant uses fabric_release_notes.html,
        // in the same directory.
        return (isFabricNotes ? "fabric_" : "") + "release_notes.html";
    }

    protected static String getLocalReleaseNotesFileNameTmp(boolean isFabricNotes) {
        // Same names with a .dl suffix, which keeps the staged download next to the file it will
        // replace.
        return (isFabricNotes ? "fabric_" : "") + "release_notes.html.dl";
    }

    protected static String getBuiltInReleaseNotesPath(boolean isFabricNotes, String platform) {
        // Relative path of the bundled copy, using the same file name as the remote one.
        return "resources/files/releaseNotes/" + getRemoteReleaseNotesFileName(isFabricNotes, platform);
    }

    protected static String getRemoteReleaseNotesFileName(boolean isFabricNotes, String platform) {
        return isFabricNotes ? "Fabric" + platform + "ReleaseNotes.html" : platform + "ReleaseNotes.html";
    }
}
