/*
 * Writes a CSym to a file in CSymWriter's text form, creating or truncating the file and closing
 * it even when writing fails.
 */
package com.crashlytics.tools.android.project.codemapping.csym;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes cSYM files uncompressed.
 */
public class StandardCSymFileWriter implements CSymFileWriter {

  @Override
  public void writeCSymFile(CSym cSym, File file) throws IOException {
    OutputStream os = new FileOutputStream(file);
    try {
      CSymWriter.writeToOutputStream(cSym, os);
    } finally {
      os.close();
    }
  }
}
