package com.crashlytics.tools.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Helpers for versioned jar and aar archives.
 */
public class JarUtils {

  /**
   * Orders version strings such as "1.2.10" and "1.2.9" part by part: parts split on '.' or '-',
   * numeric parts compared as numbers, other parts as text, a missing part counts as "0".
   */
  public static final Comparator<String> VERSION_STRING_COMPARATOR = new Comparator<String>() {
    @Override
    public int compare(String a, String b) {
      // "1.2.10-beta" splits into [1, 2, 10, beta].
      String[] as = a.trim().split("[.-]");
      String[] bs = b.trim().split("[.-]");
      for (int i = 0; i < Math.max(as.length, bs.length); i++) {
        // With a missing part counted as "0", "1.2" compares equal to "1.2.0".
        String x = (i < as.length) ? as[i] : "0";
        String y = (i < bs.length) ? bs[i] : "0";
        // The 18-digit limit keeps Long.parseLong from overflowing. With numeric comparison "10" >
        // "9"; as text it would be less. Longer digit runs, and a number against a word, compare
        // as text.
        int result = (x.matches("\\d{1,18}") && y.matches("\\d{1,18}"))
            ? Long.compare(Long.parseLong(x), Long.parseLong(y))
            : x.compareTo(y);
        if (result != 0) {
          return result;
        }
      }
      return 0;
    }
  };

  /**
   * Unpacks every file of the archive into the directory, keeping the paths it has inside the
   * archive.
   */
  public static void extract(File archive, File directory) throws IOException {
    ZipFile zip = new ZipFile(archive);
    try {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        File target = new File(directory, entry.getName());
        // Rejects entries whose path resolves outside the directory, such as "../x". The trailing
        // separator keeps a sibling such as "out2" from passing as "out". An entry that resolves
        // to the directory itself is rejected too.
        if (!target.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
          throw new IOException("Archive entry outside the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          FileUtils.mkdirs(target);
          continue;
        }
        // Archives may list a file without a directory entry for its parent, so the parent is
        // created here.
        FileUtils.mkdirs(target.getParentFile());
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(target);
        try {
          IOUtils.copy(in, out);
        } finally {
          out.close();
          in.close();
        }
      }
    } finally {
      // Closed even when an entry fails. Files written before the failure stay on disk.
      zip.close();
    }
  }
}
