/*
 * Moves cSYM files through two directories. cacheCodeMappings copies files into the cache
 * directory. uploadCachedCodeMappings gzips each cached file into a temporary file and sends it as
 * type csym with its file name and the manifest's package name, then moves accepted files into the
 * archive directory. Rejected files stay in the cache, so a later upload call tries them again.
 * Only files in the cache at upload time are sent.
 */
package com.crashlytics.tools.android.project.codemapping.csym;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.codemapping.CodeMappingException;
import com.crashlytics.tools.android.project.codemapping.CodeMappingUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Keeps generated cSYM files in a cache directory until they are uploaded, then moves them to an
 * archive directory.
 */
public class CSymFileManager {

  private final File _cacheDir;
  private final File _archiveDir;
  private final ManifestData _manifestData;
  private final CodeMappingUploader _uploader;

  public CSymFileManager(File cacheDir, File archiveDir, ManifestData manifestData,
      CodeMappingUploader uploader) {
    _cacheDir = cacheDir;
    _archiveDir = archiveDir;
    _manifestData = manifestData;
    _uploader = uploader;
  }

  /**
   * Copies the files into the cache directory; files already there are left as they are.
   */
  public void cacheCodeMappings(Collection<File> cSymFiles) throws IOException {
    com.crashlytics.tools.utils.FileUtils.verifyDirectory(_cacheDir);
    for (File cSymFile : cSymFiles) {
      // Canonical paths are compared so that a file already in the cache, reached by another path,
      // is not copied onto itself.
      if (!cSymFile.getCanonicalFile().getParentFile().equals(_cacheDir.getCanonicalFile())) {
        FileUtils.copyFileToDirectory(cSymFile, _cacheDir);
      }
    }
  }

  /**
   * Uploads every cached cSYM file, gzipped, and archives the ones the server accepted.
   * 
   * @param requireUploadSuccess whether a rejected upload fails instead of only being logged
   */
  public void uploadCachedCodeMappings(String apiKey, boolean requireUploadSuccess)
      throws IOException, CodeMappingException {
    // listFiles gives null when the directory is missing or unreadable, which is treated like an
    // empty cache.
    File[] cSymFiles = _cacheDir.listFiles();
    if (cSymFiles == null || cSymFiles.length == 0) {
      DeveloperTools.logD("Crashlytics found no cached cSYM files to upload.");
      return;
    }
    for (File cSymFile : cSymFiles) {
      DeveloperTools.logD("Uploading cSYM file " + cSymFile.getName());
      Map<String, String> params = new HashMap<String, String>();
      params.put("file_name", cSymFile.getName());
      params.put("package_name", _manifestData.getPackageName());
      File gzip = File.createTempFile("crashlytics-csym", ".gz");
      boolean uploaded;
      try {
        // The gzip stream is closed before the upload so its trailer is written; the temporary
        // file is deleted whether the upload succeeds, is rejected or throws.
        OutputStream os = new GZIPOutputStream(new FileOutputStream(gzip));
        try {
          FileUtils.copyFile(cSymFile, os);
        } finally {
          os.close();
        }
        uploaded = _uploader.uploadCodeMapping(gzip, apiKey, CodeMappingUploader.TYPE_CSYM,
            WebApi.MIME_TYPE_GZIP, params);
      } finally {
        gzip.delete();
      }
      if (uploaded) {
        // An earlier archived file of the same name is removed first, because moveFileToDirectory
        // fails when the destination already exists.
        FileUtils.deleteQuietly(new File(_archiveDir, cSymFile.getName()));
        FileUtils.moveFileToDirectory(cSymFile, _archiveDir, true);
      } else if (requireUploadSuccess) {
        throw new CodeMappingException("Crashlytics could not upload cSYM file " + cSymFile);
      } else {
        DeveloperTools.logW("Crashlytics could not upload cSYM file " + cSymFile, null);
      }
    }
  }
}
