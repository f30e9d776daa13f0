/*
 * Compiles SOURCE into a shared library with gcc, parses it with ElfData, and compares the result
 * with what nm and readelf print for the same file, once for each debug flag. gcc, nm and readelf
 * must be on the PATH, and run fails the test if any of them exits with a non-zero status.
 * Function symbols must match by name, address and size. The decoded line table must match row for
 * row, in the same order. buildLibrary and run are public static, so other tests can build the
 * same library.
 */
package com.crashlytics.tools.utils.elf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.utils.dwarf.DebugLineEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a library built here with gcc and compares its symbols and line table with what nm and
 * readelf print for the same file, for the default DWARF 5 and for DWARF 4.
 */
public class ElfDataTest {

  /**
   * Two functions, one of them static, plus a loop, give the line table several rows and give nm
   * at least two text symbols.
   */
  public static final String SOURCE = "static int helper(int x) {\n  int y = x * 2;\n  return y + 1;\n}\n"
      + "int compute(int a, int b) {\n  int s = 0;\n  for (int i = 0; i < a; i++)\n"
      + "    s += helper(i) * b;\n  return s;\n}\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Builds lib{name}.so from SOURCE in dir with gcc and the given extra flag. */
  public static File buildLibrary(File dir, String name, String flag) throws Exception {
    File source = new File(dir, name + ".c");
    Files.write(source.toPath(), SOURCE.getBytes("UTF-8"));
    File lib = new File(dir, "lib" + name + ".so");
    // -shared and -fPIC build a shared library, and the extra flag chooses the debug format.
    run("gcc", flag, "-shared", "-fPIC", "-o", lib.getPath(), source.getPath());
    return lib;
  }

  public static String run(String... command) throws Exception {
    // Error output is merged into standard output, and all of it is read before waitFor, so the
    // process cannot stall on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = IOUtils.toString(process.getInputStream(), "UTF-8");
    // The printed output doubles as the failure message, so a failed command shows what it said.
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  @Test
  public void symbolsAndLinesMatchNmAndReadelf() throws Exception {
    for (String flag : new String[] {"-g", "-gdwarf-4"}) {
      File lib = buildLibrary(tmp.newFolder(), "demo", flag);
      ElfData data = ElfData.parse(lib);

      // nm -P -S: "name type value size"; every function in .text must be read with its size
      int functions = 0;
      for (String line : run("nm", "-P", "-S", "--defined-only", lib.getPath()).split("\n")) {
        String[] f = line.trim().split("\\s+");
        // Only four-field lines of type t or T (local or global text) are checked, so the static
        // helper counts too. Value and size are in hex.
        if (f.length == 4 && f[1].equalsIgnoreCase("t")) {
          assertTrue(flag + " " + line, hasSymbol(data, f[0], Long.parseLong(f[2], 16),
              Long.parseLong(f[3], 16)));
          functions++;
        }
      }
      // At least compute and helper must have been checked.
      assertTrue(functions >= 2);

      List<String> expected = new ArrayList<String>();
      // Matches rows that start with a file name, a line number and a hex address. For example,
      // "demo.c 3 0x1105" becomes demo.c:3@4357, because Long.decode turns the hex address into
      // decimal.
      Matcher m = Pattern.compile("(?m)^(\\S+)\\s+(\\d+)\\s+(0x[0-9a-f]+)")
          .matcher(run("readelf", "--debug-dump=decodedline", lib.getPath()));
      while (m.find()) {
        expected.add(m.group(1) + ":" + m.group(2) + "@" + Long.decode(m.group(3)));
      }
      List<String> actual = new ArrayList<String>();
      for (DebugLineEntry entry : data.getDebugLineEntries().get()) {
        actual.add(entry.file + ":" + entry.lineNumber + "@" + entry.address);
      }
      // Requiring more than five rows stops the check from passing on two near-empty lists.
      assertTrue(expected.size() > 5);
      assertEquals(flag, expected, actual);
    }
  }

  /**
   * A linear search over all symbols; name, value and size must all match exactly.
   */
  private static boolean hasSymbol(ElfData data, String name, long value, long size) {
    for (ElfSymbol symbol : data.getElfSymbols()) {
      if (name.equals(symbol.stNameString) && symbol.stValue == value && symbol.stSize == size) {
        return true;
      }
    }
    return false;
  }
}
