/*
 * Writes CSym data as gzip-compressed files into one output directory and later lists the files
 * found there. Output names are built from module, architecture and id plus the shared suffix,
 * which is also what the listing filter matches on.
 */
package com.crashlytics.tools.android.project.codemapping.csym;

import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class GZipCSymFileWriter implements CSymFileWriter {

  public static final String CSYM_SUFFIX = ".cSYM.gz";

  private final static IOFileFilter CSYM_FILE_FILTER =
      FileFilterUtils.suffixFileFilter(CSYM_SUFFIX, IOCase.INSENSITIVE);

  private final File _outputDir;

  public GZipCSymFileWriter(File outputDir) {
    _outputDir = outputDir;
  }

  @Override
  public File writeCSymFile(CSym cSym, String filename) throws IOException {
    FileUtils.verifyDirectory(_outputDir);
    File cSymFile = new File(_outputDir, filename);
    writeCSymToGzipFile(cSym, cSymFile);
    return cSymFile;
  }

  @Override
  public List<File> getCSymFiles() {
    if (!_outputDir.isDirectory()) {
      return Collections.emptyList();
    }
    // Searches subdirectories too and matches the suffix case-insensitively; a missing output
    // directory gives an empty list instead.
    return new LinkedList<File>(
        org.apache.commons.io.FileUtils.listFiles(_outputDir,
            CSYM_FILE_FILTER,
            TrueFileFilter.INSTANCE));
  }

  @Override
  public String getOutputFilename(CSym cSym, String moduleName) {
    // Module "app", architecture "armv7" and id "abc" give "app-armv7-abc.cSYM.gz".
    return String.format("%s-%s-%s",
        moduleName,
        cSym.getArchitecture(),
        cSym.getUUID()) + CSYM_SUFFIX;
  }

  private void writeCSymToGzipFile(CSym cSym, File file) throws IOException {
    OutputStream os = null;
    try {
      os = new GZIPOutputStream(new FileOutputStream(file));
      CSymWriter.writeToOutputStream(cSym, os);
    } finally {
      if (os != null) {
        os.close();
      }
    }
  }
}
