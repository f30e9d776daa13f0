package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Keeps the deobfuscation (mapping) files of a project's builds until they are uploaded.
 */
public interface DeobfuscationManager {

  /**
   * Called only after the host has the file, so a removed file is not uploaded again.
   */
  void storeDeobfuscationFile(File deobsFile, String obfuscator, String obfuscatorVersion)
      throws IOException;

  boolean hasCachedDeobfuscationFiles();

  List<File> getCachedDeobfuscationFiles();

  void removeCachedDeobfuscationFile(File cachedFile) throws IOException;
}
