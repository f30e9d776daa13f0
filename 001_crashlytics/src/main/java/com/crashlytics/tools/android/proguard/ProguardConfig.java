package com.crashlytics.tools.android.proguard;

import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * What a project's ProGuard configuration files say about obfuscation: whether it is on
 * (-dontobfuscate turns it off) and where the mapping is written (-printmapping).
 */
public class ProguardConfig {
  public static final String OBFUSCATOR_ID = "proguard";
  public static final String UNKNOWN_VERSION = "unknown";

  private final String _proguardVersion;
  /**
   * updateConfig replaces this list instead of changing it in place.
   */
  private List<File> _configFiles = new ArrayList<File>();
  private boolean _dontObfuscate;
  private File _printMapping;

  public ProguardConfig(List<File> configFiles, String proguardVersion) throws IOException {
    _proguardVersion = proguardVersion;
    updateConfig(configFiles);
  }

  /**
   * The Implementation-Version of the given ProGuard jar, or "unknown" when there is no jar or it
   * names no version.
   */
  protected static String getProguardVersion(File proguardJar) {
    // Null, missing or directory paths give "unknown" without opening anything.
    if (proguardJar == null || !proguardJar.isFile()) {
      return UNKNOWN_VERSION;
    }
    try (JarFile jar = new JarFile(proguardJar)) {
      Manifest manifest = jar.getManifest();
      // A jar without a manifest, or a manifest without the attribute, also gives "unknown".
      String version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
      return version == null ? UNKNOWN_VERSION : version;
    } catch (IOException e) {
      return UNKNOWN_VERSION;
    }
  }

  /**
   * Reads the options again from the given files; the last -printmapping wins.
   */
  protected void updateConfig(List<File> configFiles) throws IOException {
    boolean dontObfuscate = false;
    File printMapping = null;
    for (File configFile : configFiles) {
      // Text from "#" to the line end is dropped before splitting on whitespace, so "-printmapping
      // out/map.txt # keep" gives the tokens "-printmapping" and "out/map.txt".
      String[] tokens = FileUtils.fileToString(configFile).replaceAll("#[^\\r\\n]*", "").trim().split("\\s+");
      for (int i = 0; i < tokens.length; i++) {
        if ("-dontobfuscate".equals(tokens[i])) {
          dontObfuscate = true;
        } else if ("-printmapping".equals(tokens[i]) && i + 1 < tokens.length && !tokens[i + 1].startsWith("-")) {
          printMapping = new File(tokens[i + 1]);
        }
      }
    }
    // Fields change only after every file has been read, so an IOException leaves the previous
    // settings in place.
    _configFiles = new ArrayList<File>(configFiles);
    _dontObfuscate = dontObfuscate;
    _printMapping = printMapping;
  }

  /**
   * ProGuard runs only when the project names configuration files.
   */
  public boolean isObsfucationEnabled() {
    return !_configFiles.isEmpty() && !_dontObfuscate;
  }

  /**
   * The -printmapping file, else the default mapping file.
   */
  public File getDeobfuscationFile() {
    return _printMapping != null ? _printMapping : new File(getDefaultMappingsFile());
  }

  /**
   * Subclasses may name another default; a relative name is resolved against the working
   * directory.
   */
  protected String getDefaultMappingsFile() {
    return "mapping.txt";
  }

  public String getObfuscatorId() {
    return OBFUSCATOR_ID;
  }

  public String getObfuscatorVersion() {
    return _proguardVersion;
  }
}
