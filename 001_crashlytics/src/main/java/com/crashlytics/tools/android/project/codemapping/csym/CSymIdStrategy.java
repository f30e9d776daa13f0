package com.crashlytics.tools.android.project.codemapping.csym;

import java.io.File;
import java.io.IOException;

/**
 * Decides the id under which the cSYM of a binary is known.
 */
public interface CSymIdStrategy {

  /**
   * The returned id becomes the cSYM's uuid, the first field of its header line.
   */
  String createCSymIdForFile(File binFile) throws CSymException, IOException;
}
