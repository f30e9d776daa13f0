package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps mapping files in the project's data directory: waiting ones in "deobs", each named after
 * the build id it belongs to, and uploaded ones moved to "deobs_uploaded".
 */
public class DataDirDeobsManager implements DeobfuscationManager {

  private final File _cacheDir;
  private final File _uploadedDir;
  private final BuildIdReader _buildIdReader;

  public DataDirDeobsManager(AndroidProject project, BuildIdReader buildIdReader) {
    // Neither directory is created here; each is checked with verifyDirectory just before it is
    // written to.
    _cacheDir = new File(project.getDataDirectory(), AndroidProject.DEOBS_SUBDIR);
    _uploadedDir = new File(project.getDataDirectory(), AndroidProject.DEOBS_STORAGE_DIR);
    _buildIdReader = buildIdReader;
  }

  /**
   * Copies the mapping file in as "&lt;build id&gt;.txt", replacing one stored for the same build.
   */
  @Override
  public void storeDeobfuscationFile(File deobsFile, String obfuscator, String obfuscatorVersion)
      throws IOException {
    FileUtils.verifyDirectory(_cacheDir);
    // For build id "abc" this is deobs/abc.txt; storing again for the same build replaces it.
    File cached = new File(_cacheDir, _buildIdReader.getBuildId() + ".txt");
    Files.copy(deobsFile.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
    DeveloperTools.logD("Stored deobfuscation file of " + obfuscator + " " + obfuscatorVersion
        + " at " + cached);
  }

  @Override
  public boolean hasCachedDeobfuscationFiles() {
    return !getCachedDeobfuscationFiles().isEmpty();
  }

  @Override
  public List<File> getCachedDeobfuscationFiles() {
    List<File> cached = new ArrayList<File>();
    // listFiles gives null when the directory does not exist yet, which yields an empty list.
    File[] files = _cacheDir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Subdirectories are skipped.
        if (file.isFile()) {
          cached.add(file);
        }
      }
    }
    return cached;
  }

  @Override
  public void removeCachedDeobfuscationFile(File cachedFile) throws IOException {
    // The file is moved rather than deleted, so it leaves the cache list but is kept; a same-named
    // file already there is replaced.
    FileUtils.verifyDirectory(_uploadedDir);
    Files.move(cachedFile.toPath(), new File(_uploadedDir, cachedFile.getName()).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }
}
