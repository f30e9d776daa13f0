/*
 * Saves and loads one library record as a Java properties file under three keys (name, version and
 * timestamp). writeKitInfo stores the fields of an AndroidLibrary. getKitInfo reads them back into
 * an AndroidLibraryProjectInfo, so a file written by one is read by the other.
 */
package com.crashlytics.tools.android.project.library;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The kit-version.properties file of a kit library project: the name, version and timestamp of
 * the library the project was built from.
 */
public class AndroidLibraryProject {

  /**
   * getKitInfo and writeKitInfo both use these keys, so renaming one breaks reading files already
   * written.
   */
  private static final String NAME = "name";
  private static final String VERSION = "version";
  private static final String TIMESTAMP = "timestamp";

  /**
   * @return the recorded library, or absent when the file is missing, unreadable or incomplete
   */
  public static Optional<AndroidLibraryProjectInfo> getKitInfo(File kitInfoFile) {
    Properties properties = new Properties();
    try {
      InputStream in = new FileInputStream(kitInfoFile);
      try {
        properties.load(in);
      } finally {
        // Closing in finally frees the file even when load throws.
        in.close();
      }
      String name = properties.getProperty(NAME);
      String version = properties.getProperty(VERSION);
      String timestamp = properties.getProperty(TIMESTAMP);
      // A record with any key missing, such as name and version but no timestamp, gives absent,
      // never a partial result.
      if (name == null || version == null || timestamp == null) {
        return Optional.absent();
      }
      // A timestamp such as "abc" or "" makes parseLong throw, which is caught below as absent.
      return Optional.of(new AndroidLibraryProjectInfo(name, version, Long.parseLong(timestamp)));
    } catch (IOException e) {
      return Optional.absent();
    } catch (NumberFormatException e) {
      return Optional.absent();
    }
  }

  public static void writeKitInfo(File kitInfoFile, AndroidLibrary library) throws IOException {
    Properties properties = new Properties();
    properties.setProperty(NAME, library.name);
    properties.setProperty(VERSION, library.version);
    // Written as decimal text so that parseLong in getKitInfo reads it back.
    properties.setProperty(TIMESTAMP, Long.toString(library.timestamp));
    OutputStream out = new FileOutputStream(kitInfoFile);
    try {
      properties.store(out, "Library this kit project was built from");
    } finally {
      out.close();
    }
  }
}
