package com.crashlytics.tools.android.project.codemapping.csym;

import java.io.File;
import java.io.IOException;

/**
 * Creates the cSYM of one native binary.
 */
public interface CSymFactory {

  /**
   * Implementations may reject a path that is not a regular file.
   */
  CSym createCSymFromFile(File binFile) throws CSymException, IOException;
}
