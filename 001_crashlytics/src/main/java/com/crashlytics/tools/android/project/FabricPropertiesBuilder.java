package com.crashlytics.tools.android.project;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Collects values for the project's fabric.properties and adds them to the file, keeping what is
 * already in it.
 */
public class FabricPropertiesBuilder {

  private static final String HEADER = "Contains API Secret used to validate your application. "
      + "Commit to internal source control; avoid making secret public.";

  private final File _propertiesFile;
  /**
   * Holds only the values added through this builder. The file's existing entries are kept by
   * write.
   */
  private final Properties _properties = new Properties();

  public FabricPropertiesBuilder(File propertiesFile) {
    _propertiesFile = propertiesFile;
  }

  public FabricPropertiesBuilder addBuildSecret(String buildSecret) {
    // A second call replaces the earlier value.
    _properties.setProperty("apiSecret", buildSecret);
    return this;
  }

  /**
   * The project reads the token back by its id, as twitterPluginId.
   */
  public FabricPropertiesBuilder addTwitterToken(KitAccount token) {
    // token.id must not be null, because Properties rejects null values with a
    // NullPointerException.
    _properties.setProperty("twitterPluginId", token.id);
    return this;
  }

  /**
   * The file is only rewritten when a value is new or changed.
   */
  public void write() throws IOException {
    PropertiesUtils.injectPropertyInFile(_propertiesFile, _properties, HEADER);
  }
}
