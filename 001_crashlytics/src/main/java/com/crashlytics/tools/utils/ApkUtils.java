package com.crashlytics.tools.utils;

import com.crashlytics.api.AppRelease;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads what the tools need from a built APK (a zip file).
 */
public class ApkUtils {

  static final String BUILD_PROPERTIES_ENTRY = "assets/crashlytics-build.properties";
  private static final String META_INF = "META-INF/";
  private static final String[] SIGNATURE_BLOCK_EXTENSIONS = {".RSA", ".DSA", ".EC"};

  /**
   * An APK is taken as signed when META-INF holds a signature file (NAME.SF) together with its
   * signature block (NAME.RSA, NAME.DSA or NAME.EC), as jarsigner and apksigner write them.
   */
  public static boolean isSigned(File apk) throws IOException {
    Set<String> signatureFiles = new HashSet<String>();
    Set<String> signatureBlocks = new HashSet<String>();
    ZipFile zip = new ZipFile(apk);
    try {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        // Only direct children of META-INF count: META-INF/CERT.SF does, META-INF/x/CERT.SF does
        // not.
        if (!name.startsWith(META_INF) || name.indexOf('/', META_INF.length()) >= 0) {
          continue;
        }
        // Locale.US keeps the case-insensitive match independent of the default locale.
        String upper = name.toUpperCase(Locale.US);
        if (upper.endsWith(".SF")) {
          // Strips ".SF", so CERT.SF is recorded as CERT.
          signatureFiles.add(upper.substring(0, upper.length() - 3));
        }
        for (String extension : SIGNATURE_BLOCK_EXTENSIONS) {
          if (upper.endsWith(extension)) {
            signatureBlocks.add(upper.substring(0, upper.length() - extension.length()));
          }
        }
      }
    } finally {
      zip.close();
    }
    // Signed only when one base name has both parts: CERT.SF with CERT.RSA counts, CERT.SF alone
    // does not.
    signatureFiles.retainAll(signatureBlocks);
    return !signatureFiles.isEmpty();
  }

  /**
   * Reads the build properties the tools wrote into the APK's assets.
   *
   * @return the release they describe, or null if the APK has none or they lack the package name
   *     or build id
   */
  public static AppRelease readBuildPropertiesFromApk(File apk) throws IOException {
    Properties props = new Properties();
    ZipFile zip = new ZipFile(apk);
    try {
      ZipEntry entry = zip.getEntry(BUILD_PROPERTIES_ENTRY);
      if (entry == null) {
        // The finally block still closes the zip on this early return.
        return null;
      }
      InputStream in = zip.getInputStream(entry);
      try {
        props.load(in);
      } finally {
        in.close();
      }
    } finally {
      zip.close();
    }
    String packageName = props.getProperty("package_name");
    String buildId = props.getProperty("build_id");
    if (packageName == null || buildId == null) {
      return null;
    }
    // app_name, version_name and version_code may be null.
    return new AppRelease(props.getProperty("app_name"), packageName, buildId,
        props.getProperty("version_name"), props.getProperty("version_code"));
  }

  private ApkUtils() {
  }
}
