/*
 * Checks how PropertiesUtils.processArgs merges a properties file with the options from
 * CrashlyticsOptions.createOptions. A value given on the command line overrides the same key in
 * the file, a key found only in the file passes through unchanged, and a bare flag is stored as
 * the string "true".
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class CrashlyticsOptionsTest {

  @Test
  public void commandLineWinsOverPropertiesFileAndFlagsReadTrue() throws Exception {
    File props = File.createTempFile("crashlytics", ".properties");
    props.deleteOnExit();
    Files.write(props.toPath(), "projectPath=/from/file\napiKey=fromFile\n".getBytes("UTF-8"));

    Properties p = PropertiesUtils.processArgs("DeveloperTools", new String[] {
        "-properties", props.getPath(), "-projectPath", "/from/args", "-generateResourceFile"},
        CrashlyticsOptions.createOptions());

    assertEquals("/from/args", p.getProperty(CrashlyticsOptions.OPT_PATH));
    assertEquals("fromFile", p.getProperty(CrashlyticsOptions.OPT_API_KEY));
    assertEquals("true", p.getProperty(CrashlyticsOptions.OPT_GENERATE_RESOURCE_FILE));
    // Asking for help gives null instead of a Properties object, so a caller must check for null
    // before it reads any option.
    assertNull(PropertiesUtils.processArgs("DeveloperTools", new String[] {"-help"},
        CrashlyticsOptions.createOptions()));
  }
}
