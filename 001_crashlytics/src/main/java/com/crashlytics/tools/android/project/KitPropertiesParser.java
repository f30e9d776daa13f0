package com.crashlytics.tools.android.project;

import com.crashlytics.dependency.ModuleReader;
import com.crashlytics.tools.android.CrashlyticsOptions;
import com.crashlytics.tools.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ivy.core.module.id.ModuleRevisionId;

/**
 * Reads the kits a project depends on from the tool's properties.
 */
public class KitPropertiesParser {

  /**
   * @return the kits of the comma delimited "dependencies" value, each written as
   *         groupId:artifactId:version, in the order given; empty when the value is absent
   */
  public static List<ModuleRevisionId> readDependencies(Properties properties) {
    List<ModuleRevisionId> dependencies = new ArrayList<ModuleRevisionId>();
    String value = properties.getProperty(CrashlyticsOptions.OPT_DEPENDENCIES);
    // Only an absent key yields an empty list without calling the splitter.
    if (value != null) {
      ModuleReader reader = new ModuleReader();
      for (String coordinates : StringUtils.extractTrimmedStringsFromCommaDelimitedValue(value)) {
        // Entries are parsed in the order given, and duplicate coordinates are kept.
        dependencies.add(reader.readModule(coordinates));
      }
    }
    return dependencies;
  }
}
