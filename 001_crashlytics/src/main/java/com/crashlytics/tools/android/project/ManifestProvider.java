/*
 * Exposes one manifest as a stream, a file, a Code object, a string and parsed ManifestData, each
 * accessor reporting read failures as ManifestData.ManifestIOException.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.onboard.Code;

import java.io.File;
import java.io.InputStream;

/**
 * One Android manifest in the forms its readers and editors need.
 */
public interface ManifestProvider {

  InputStream getManifestStream() throws ManifestData.ManifestIOException;

  File getManifestFile() throws ManifestData.ManifestIOException;

  Code getManifestCode() throws ManifestData.ManifestIOException;

  String getManifestString() throws ManifestData.ManifestIOException;

  ManifestData getManifestData() throws ManifestData.ManifestIOException;
}
