package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The build's crashlytics.fabric flag (false, or true for the Fabric build) reaches
 * PluginProperties through the core bundle's plugin.properties.
 */
public class FabricBuildFlagTest {
  @Test
  public void pluginPropertiesReadsTheBuildFlag() {
    String flag = System.getProperty("crashlytics.fabric");
    // Without the property, the flag is null. The key must then be absent and isFabricEnabled
    // false, since parseBoolean(null) is false.
    assertEquals(flag, PluginProperties.readPluginProperties().getProperty(PluginProperties.FABRIC_KEY));
    assertEquals(Boolean.parseBoolean(flag), PluginProperties.isFabricEnabled());
  }
}
