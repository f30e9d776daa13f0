/*
 * Generates cSYM symbol files from native libraries in an NDK output directory. It recursively
 * collects files ending in ".so" (case-insensitive) under that directory and builds a CSym for
 * each through the factory. Each CSym that has symbols is handed to the writer, under a name built
 * from the module, architecture and UUID. A missing directory or any CSymException aborts the run
 * with CodeMappingException. An empty directory only logs a warning, and an IOException on one
 * file is logged while the loop moves on.
 */
package com.crashlytics.tools.android.project.codemapping.csym;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.codemapping.CodeMappingException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class NdkCSymGenerator {

  public static final String CSYM_SUFFIX = ".cSYM";

  private static final String NDKOUT_INCORRECT_CONFIG_MSG =
      "Is the -androidNdkOut setting configured correctly?";
  private static final String LIB_PREFIX = "lib";

  private static final String SO_FILE_SUFFIX = ".so";
  private static IOFileFilter SO_FILE_FILTER =
      FileFilterUtils.suffixFileFilter(SO_FILE_SUFFIX, IOCase.INSENSITIVE);

  private final File _ndkOut;

  public NdkCSymGenerator(File ndkOut) {
    _ndkOut = ndkOut;
  }

  public void generateCodeMappings(
      File outputDir,
      CSymFactory cSymFactory,
      CSymFileWriter cSymFileWriter) throws IOException, CodeMappingException {

    // Resolved before the directory check so the error message shows the real path; its length is
    // also the prefix cut off each library path below.
    String soDirPath = _ndkOut.getCanonicalPath();

    if (!_ndkOut.isDirectory()) {
      throw new CodeMappingException(String.format(
          "Crashlytics could not find NDK output directory '%s'. %s",
          soDirPath,
          NDKOUT_INCORRECT_CONFIG_MSG));
    }

    Collection<File> soFiles =
        FileUtils.listFiles(_ndkOut, SO_FILE_FILTER, TrueFileFilter.INSTANCE);
    if (soFiles.isEmpty()) {
      DeveloperTools.logW(
          String.format("Crashlytics found no object files in %s. %s", soDirPath,
              NDKOUT_INCORRECT_CONFIG_MSG), null);
      return;
    }

    DeveloperTools.logD("Crashlytics generating cSYM files from object files in " + soDirPath + ":");

    // Runs only after at least one library was found, so an empty NDK directory returns before
    // this call.
    com.crashlytics.tools.utils.FileUtils.verifyDirectory(outputDir);

    for (File soFile : soFiles) {
      // Relies on each listed file's canonical path starting with the directory's canonical path,
      // e.g. "/out/obj" and "/out/obj/armeabi/libfoo.so" give "/armeabi/libfoo.so".
      String relativePath = soFile.getCanonicalPath().substring(soDirPath.length());
      DeveloperTools.logD("Generating cSYM for " + relativePath);

      try {
        CSym cSym = cSymFactory.createCSymFromFile(soFile);
        // A library without symbols produces no file at all rather than an empty cSYM.
        if (cSym.getSymbols().isEmpty()) {
          DeveloperTools.logD("Crashlytics found no symbols for " + relativePath + ", skipping.");
          continue;
        }
        String filename = getCSymFilename(cSym, soFile.getName());
        cSymFileWriter.writeCSymFile(cSym, new File(outputDir, filename));
      } catch (CSymException e) {
        // this is an error with the cSym generation process
        throw new CodeMappingException(e);
      } catch (IOException e) {
        // this is a localized error, log and continue
        DeveloperTools.logW("Could not generate cSYM file for " + relativePath, e);
      }
    }
  }

  /**
   * Strips the extension and one leading "lib", then joins module, architecture and UUID with
   * dashes: "libfoo.so" with "armeabi-v7a" and UUID "abc" gives "foo-armeabi-v7a-abc.cSYM".
   */
  private String getCSymFilename(CSym cSym, String binFilename) {

    String moduleName = FilenameUtils.removeExtension(binFilename);
    if (moduleName.startsWith(LIB_PREFIX)) {
      moduleName = moduleName.substring(LIB_PREFIX.length());
    }
    return String.format("%s-%s-%s%s", moduleName, cSym.getArchitecture(), cSym.getUUID(),
        CSYM_SUFFIX);
  }
}
