package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.codemapping.CodeMappingUploader;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads the deobfuscation (mapping) files that a {@link DeobfuscationManager} has cached, each
 * zipped, and removes each from the cache once the host has it.
 */
public class DeobsUploader {

  private final CodeMappingUploader _uploader;

  public DeobsUploader(WebApi api) {
    _uploader = new CodeMappingUploader(api);
  }

  /**
   * @return true if every cached file was uploaded
   */
  public boolean uploadDeobfuscationFiles(DeobfuscationManager deobsManager, String apiKey)
      throws IOException {
    boolean allUploaded = true;
    for (File mapping : deobsManager.getCachedDeobfuscationFiles()) {
      // Each mapping gets its own temp file, and the finally block deletes it whether or not the
      // upload succeeds.
      File zip = File.createTempFile("crashlytics-deobs", ".zip");
      try {
        zip(mapping, zip);
        // The manager names each cached file after the build id it belongs to.
        String buildId = Files.getNameWithoutExtension(mapping.getName());
        boolean uploaded = _uploader.uploadCodeMapping(zip, apiKey,
            CodeMappingUploader.TYPE_PROGUARD, WebApi.MIME_TYPE_ZIP,
            ImmutableMap.of("build_id", buildId, "file_name", mapping.getName()));
        // A rejected file stays cached for a later run. The loop still goes on to the remaining
        // files.
        if (uploaded) {
          DeveloperTools.logD("Uploaded deobfuscation file " + mapping);
          deobsManager.removeCachedDeobfuscationFile(mapping);
        } else {
          allUploaded = false;
        }
      } finally {
        zip.delete();
      }
    }
    // Also true when nothing was cached.
    return allUploaded;
  }

  /**
   * Writes one entry named after the source file. Closing in finally also closes the file stream
   * under the zip stream, even if the copy fails.
   */
  private static void zip(File file, File zip) throws IOException {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      out.putNextEntry(new ZipEntry(file.getName()));
      Files.copy(file, out);
      out.closeEntry();
    } finally {
      out.close();
    }
  }
}
