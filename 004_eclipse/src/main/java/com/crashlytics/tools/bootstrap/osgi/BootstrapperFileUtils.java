package com.crashlytics.tools.bootstrap.osgi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the bootstrapper's working directories.
 */
public class BootstrapperFileUtils {
  private BootstrapperFileUtils() {
  }

  /**
   * Creates the directory if needed.
   * @throws IOException if it does not exist afterwards or is not a directory
   */
  public static void verifyDirectory(File dir) throws IOException {
    // An existing plain file with this path also fails, because mkdirs cannot replace it.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Could not create directory " + dir);
    }
  }

  /**
   * Deletes everything inside the directory, leaving the directory itself.
   */
  public static void cleanDirectory(File dir) {
    // null when dir is missing or not a directory, so there is nothing to do.
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        // Empties a subdirectory first, since delete fails on a non-empty one. Delete failures are
        // ignored.
        cleanDirectory(child);
      }
      child.delete();
    }
  }

  /**
   * Extracts the zip read from the stream into destDir and closes the stream.
   * @param flatten whether every file goes directly into destDir, dropping the folders of the zip
   */
  public static void unzip(InputStream in, File destDir, boolean flatten) throws IOException {
    ZipInputStream zip = new ZipInputStream(in);
    try {
      byte[] buffer = new byte[8192];
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        if (entry.isDirectory()) {
          if (!flatten) {
            verifyDirectory(new File(destDir, name));
          }
          continue;
        }
        // When flattening, entries with the same file name in different folders overwrite each
        // other, and the last one wins.
        File file = new File(destDir, flatten ? new File(name).getName() : name);
        // The parent is created here because an entry may come without, or before, its directory
        // entry.
        verifyDirectory(file.getParentFile());
        OutputStream out = new FileOutputStream(file);
        try {
          int n;
          // read returns -1 at the end of the current entry, not of the whole zip.
          while ((n = zip.read(buffer)) > 0) {
            out.write(buffer, 0, n);
          }
        } finally {
          out.close();
        }
      }
    } finally {
      // Closing the zip also closes the given stream.
      zip.close();
    }
  }
}
