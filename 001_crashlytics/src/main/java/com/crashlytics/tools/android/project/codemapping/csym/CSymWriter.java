package com.crashlytics.tools.android.project.codemapping.csym;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The cSYM format: UTF-8 text, tab-separated. The first line holds the uuid, type and
 * architecture; each further line is one range, its start and size in hex and its symbol, plus
 * file and line when known, e.g. "5f4\t8\thelper\ta.c\t2".
 */
public class CSymWriter {

  public static void writeToOutputStream(CSym cSym, OutputStream os) throws IOException {
    // The writer is flushed but never closed, so the caller still owns and closes os.
    Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    writer.write(cSym.getUUID() + "\t" + cSym.getType() + "\t" + cSym.getArchitecture() + "\n");
    for (CSym.Range range : cSym.getSymbols()) {
      // Written as hex without prefix or padding, e.g. offset 1524 is written as 5f4.
      writer.write(Long.toHexString(range.offset) + "\t" + Long.toHexString(range.size) + "\t"
          + range.symbol);
      if (range.file != null) {
        writer.write("\t" + range.file + "\t" + range.line);
      }
      writer.write("\n");
    }
    writer.flush();
  }
}
