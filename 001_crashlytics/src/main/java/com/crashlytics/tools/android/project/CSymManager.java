package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.codemapping.CodeMappingException;
import com.crashlytics.tools.android.project.codemapping.CodeMappingUploader;
import com.crashlytics.tools.android.project.codemapping.csym.AndroidCSymIdStrategy;
import com.crashlytics.tools.android.project.codemapping.csym.CSymFactory;
import com.crashlytics.tools.android.project.codemapping.csym.CSymFileManager;
import com.crashlytics.tools.android.project.codemapping.csym.CSymFileWriter;
import com.crashlytics.tools.android.project.codemapping.csym.ElfCSymFactory;
import com.crashlytics.tools.android.project.codemapping.csym.NdkCSymGenerator;
import com.crashlytics.tools.android.project.codemapping.csym.StandardCSymFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * This class handles all of the CSym actions, which are...
 * 
 * Generate -- Runs the CSymGenerator on the NDK output directory
 * Cache -- Caches the generated CSym files
 * Upload -- Uploads the cached CSym files
 */
public class CSymManager {
  private File _genDir;
  private File _androidNdkOutDir;
  private File _androidNdkLibsOutDir;
  private ManifestData _manifestData;
  private CSymFileManager _cSymFileManager;
  private boolean _requireUploadSuccess;

  public CSymManager(File genDir, File androidNdkOutDir, File androidNdkLibsOutDir,
      ManifestData manifestData, CSymFileManager cSymFileManager) {
    _genDir = genDir;
    _androidNdkOutDir = androidNdkOutDir;
    _androidNdkLibsOutDir = androidNdkLibsOutDir; 
    _manifestData = manifestData;
    _cSymFileManager = cSymFileManager;
  }

  public static CSymManager create(Properties props, File dataDir, ManifestData manifestData, File androidNdkOutDir, File androidNdkLibsOutDir, WebApi api) {
    File genDir;
    File cacheDir;
    File archiveDir;

    // Each directory can be overridden by a property and otherwise defaults to a path under
    // dataDir. Without overrides, gen resolves to its own directory beside the csyms cache.
    if (props.containsKey("cSymGen")) {
      genDir = new File(props.getProperty("cSymGen"));
    } else {
      genDir = new File(dataDir, AndroidProject.CSYM_GEN_DIR);
    }

    if (props.containsKey("cSymCache")) {
      cacheDir = new File(props.getProperty("cSymCache"));
    } else {
      cacheDir = new File(dataDir, AndroidProject.CSYM_CACHE_DIR);
    }

    if (props.containsKey("cSymArchive")) {
      archiveDir = new File(props.getProperty("cSymArchive"));
    } else {
      archiveDir = new File(dataDir, AndroidProject.CSYM_ARCHIVE_DIR);
    }

    // The cache and archive directories belong to the file manager, while this class keeps only
    // the gen directory.
    CSymFileManager cSymFileManager = new CSymFileManager(cacheDir, archiveDir, manifestData, new CodeMappingUploader(api));

    CSymManager manager = new CSymManager(genDir, androidNdkOutDir, androidNdkLibsOutDir, manifestData, cSymFileManager);
    manager._requireUploadSuccess = props.containsKey("requireUploadSuccess");
    return manager;
  }

  /**
   * Runs the CSymGenerator in order to create CSym files from the NDK output.
   * 
   * This starts off by deleting the current gen directory.
   * 
   * @throws IOException
   */
  public void generate() throws IOException, CodeMappingException {
    CSymFactory cSymFactory = new ElfCSymFactory(new AndroidCSymIdStrategy(_androidNdkLibsOutDir));
    CSymFileWriter cSymFileWriter = new StandardCSymFileWriter();

    // When gen and cache share a directory, this also wipes previously cached files before
    // regeneration.
    FileUtils.deleteDirectory(_genDir);

    NdkCSymGenerator cSymGenerator = new NdkCSymGenerator(_androidNdkOutDir);
    cSymGenerator.generateCodeMappings(_genDir, cSymFactory, cSymFileWriter);
  }

  /**
   * This caches the generated CSym files.
   * 
   * If there is no gen directory, it will silently exit.
   * 
   * @throws IOException
   */
  public void cache() throws IOException, CodeMappingException {
    // A missing gen directory means generate was never run, so caching becomes a silent no-op.
    if (_genDir.isDirectory()) {
      IOFileFilter suffixFilter = FileFilterUtils.suffixFileFilter(".cSYM", IOCase.INSENSITIVE);
      // Matches the ".cSYM" suffix ignoring case, in every subdirectory.
      Collection<File> cacheFiles = FileUtils.listFiles(_genDir, suffixFilter, TrueFileFilter.INSTANCE);
      _cSymFileManager.cacheCodeMappings(cacheFiles);
    }
  }

  /**
   * This uploads the cached CSym files.
   * 
   * @throws IOException
   */
  public void upload() throws IOException, CodeMappingException {    
    // Calling get throws when the manifest has no API key.
    _cSymFileManager.uploadCachedCodeMappings(_manifestData.getApiKey().get(), _requireUploadSuccess);
  }

}
