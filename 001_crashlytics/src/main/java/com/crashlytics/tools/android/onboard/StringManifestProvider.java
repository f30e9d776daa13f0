package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.DefaultManifestData;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Serves a manifest held in memory, such as the bundled example; its code cannot be written.
 */
public class StringManifestProvider implements ManifestProvider {
    private final String _name;
    private final String _contents;

    public StringManifestProvider(String name, String contents) {
        _name = name;
        _contents = contents;
    }

    @Override
    public InputStream getManifestStream() throws ManifestData.ManifestIOException {
        // Each call returns a new stream over the same UTF-8 bytes, so the manifest can be read
        // any number of times.
        return new ByteArrayInputStream(_contents.getBytes(Charsets.UTF_8));
    }

    /**
     * A file named after the manifest, relative to the working directory; nothing is read from it.
     */
    @Override
    public File getManifestFile() throws ManifestData.ManifestIOException {
        return new File(_name);
    }

    @Override
    public Code getManifestCode() throws ManifestData.ManifestIOException {
        return new StubCode(_contents);
    }

    @Override
    public String getManifestString() throws ManifestData.ManifestIOException {
        return _contents;
    }

    @Override
    public ManifestData getManifestData() throws ManifestData.ManifestIOException {
        // Parsed without a res directory, so "@string/" values come out null and there is no
        // launcher icon.
        return DefaultManifestData.createManifest(this);
    }
}
