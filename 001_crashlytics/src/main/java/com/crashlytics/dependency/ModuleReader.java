package com.crashlytics.dependency;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.id.ModuleRevisionId;

/**
 * Reads kit coordinates written as "groupId:artifactId:version", one per line in a kits file.
 * Blank lines and lines starting with '#' are skipped.
 */
public class ModuleReader {

  public ModuleRevisionId[] readModules(BufferedReader reader) throws IOException {
    List<ModuleRevisionId> modules = new ArrayList<ModuleRevisionId>();
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      // The '#' check runs after trimming, so an indented comment line is still skipped.
      if (!line.isEmpty() && !line.startsWith("#")) {
        // A malformed line throws and stops the whole read; no partial array is returned.
        modules.add(readModule(line));
      }
    }
    return modules.toArray(new ModuleRevisionId[modules.size()]);
  }

  /**
   * @param coordinates "groupId:artifactId:version"
   */
  public ModuleRevisionId readModule(String coordinates) {
    // split drops trailing empty parts, so "a:b:" gives 2 parts and is rejected, as is "a:b:c:d".
    String[] parts = coordinates.trim().split(":");
    if (parts.length != 3) {
      throw new IllegalArgumentException(
          "Expected groupId:artifactId:version but found '" + coordinates + "'");
    }
    // Each part is trimmed, so "g : a : 1.0" reads as g, a and 1.0.
    return ModuleRevisionId.newInstance(parts[0].trim(), parts[1].trim(), parts[2].trim());
  }
}
