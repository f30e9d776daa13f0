/*
 * Supplies an Android manifest from one file on disk, fixed at construction, as a buffered stream,
 * a whole string, a Code wrapper or parsed ManifestData. Each accessor reads that same file anew,
 * and a failure to open or read it becomes a ManifestIOException naming the absolute path.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.FileCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class ManifestFileProvider implements ManifestProvider
{
  private final File _manifestFile;

  public ManifestFileProvider(File file)
  {
    _manifestFile = file;
  }

  @Override
  public InputStream getManifestStream() throws ManifestData.ManifestIOException
  {
    try
    {
      // Each call opens a fresh stream, which the caller owns and must close.
      return new BufferedInputStream(new FileInputStream(_manifestFile));
    }
    catch (FileNotFoundException e)
    {
      throw new ManifestData.ManifestIOException("Crashlytics could not find the manifest. Not found at " + _manifestFile.getAbsolutePath());
    }
  }

  @Override
  public File getManifestFile()
  {
    return _manifestFile;
  }

  @Override
  public Code getManifestCode() throws ManifestData.ManifestIOException
  {
    return new FileCode(getManifestFile());
  }

  @Override
  public String getManifestString() throws ManifestData.ManifestIOException
  {
    try
    {
      // This overload decodes with the platform default charset.
      return FileUtils.readFileToString(_manifestFile);
    }
    catch (IOException e)
    {
      throw new ManifestData.ManifestIOException("Crashlytics could not read the manifest at" + _manifestFile.getAbsolutePath());
    }
  }

  @Override
  public ManifestData getManifestData() throws ManifestData.ManifestIOException
  {
    // Passing this provider makes parsing read the same file as the other accessors.
    return DefaultManifestData.createManifest(this);
  }
}
