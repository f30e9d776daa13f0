package com.crashlytics.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

/**
 * The SDK jar at a given file; its version is the Implementation-Version of the jar manifest.
 */
public class FileBasedSDK implements PersistedSDK {
  private final File _file;

  public FileBasedSDK(File file) {
    _file = file;
  }

  @Override
  public String getVersion() {
    // Checking first avoids a logged warning for a jar that is simply not there.
    if (!exists()) {
      return null;
    }
    try (JarFile jar = new JarFile(_file)) {
      Manifest manifest = jar.getManifest();
      // A jar without a manifest, or without the attribute, has an unknown version.
      return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
    } catch (IOException e) {
      // An unreadable jar is logged and treated as an unknown version, not as an error.
      DeveloperTools.logW("Could not read the SDK version from " + _file, e);
      return null;
    }
  }

  @Override
  public InputStream getInput() throws IOException {
    return new FileInputStream(_file);
  }

  @Override
  public boolean exists() {
    return _file != null && _file.isFile();
  }

  @Override
  public File getLocation() {
    return _file;
  }

  /**
   * Writes the other SDK to a temp file beside this one first, so a failed copy leaves this jar as
   * it was.
   */
  @Override
  public void replaceWith(SDK sdk) throws IOException {
    // The temp name is the jar path plus ".tmp", for example crashlytics.jar.tmp.
    File temp = new File(_file.getPath() + ".tmp");
    try (InputStream in = sdk.getInput(); OutputStream out = new FileOutputStream(temp)) {
      IOUtils.copy(in, out);
    }
    // The old jar is deleted before the rename, since File.renameTo may not overwrite an existing
    // file; on failure the temp copy is removed.
    if (_file.exists() && !_file.delete() || !temp.renameTo(_file)) {
      temp.delete();
      throw new IOException("Could not replace " + _file);
    }
  }

  @Override
  public String toString() {
    return String.valueOf(_file);
  }
}
