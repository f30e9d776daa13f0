package com.crashlytics.tools.android.project.codemapping.csym;

import java.io.File;
import java.io.IOException;

/**
 * Writes a cSYM into a file.
 */
public interface CSymFileWriter {

  /**
   * Writes an already built cSYM. Making it is CSymFactory's job.
   */
  void writeCSymFile(CSym cSym, File file) throws IOException;
}
