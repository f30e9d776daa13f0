/*
 * Runs the command-line entry DeveloperTools.processArgs against a throwaway project folder and
 * checks the files the commands leave behind. createProject gives each test a fresh folder holding
 * a manifest, one strings file and an empty assets folder. run puts -projectPath in front of every
 * argument list, so each command acts on that folder. Before any test runs, the class setup moves
 * user.home to a temp folder and points the web API at a closed local port, so the data folder and
 * any network call stay inside the test. Results are read back from the build properties file in
 * assets and from the generated resource XML.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.tools.android.exception.PluginException;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactoryTest;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource and deobfuscation commands, run through DeveloperTools on a project of plain files.
 */
public class ResourceCommandsTest {
  /**
   * A fixed 40-character hex value that the manifest carries as its key meta-data; the error test
   * swaps it for a malformed value.
   */
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
  /**
   * Supplies the package, version code 7 and version name 1.2 that generateResourceFile copies
   * into the build properties; the label points at the app_name string that createProject writes.
   */
  private static final String MANIFEST =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
          + "    package=\"com.acme.rocket\" android:versionCode=\"7\" android:versionName=\"1.2\">\n"
          + "  <application android:label=\"@string/app_name\">\n"
          + "    <meta-data android:name=\"io.fabric.ApiKey\" android:value=\"" + API_KEY + "\"/>\n"
          + "  </application>\n"
          + "</manifest>\n";

  /**
   * TemporaryFolder gives each test its own empty root and deletes it afterwards, so files from
   * one test never reach the next.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File _project;

  @BeforeClass
  public static void keepOffTheNetworkAndTheRealHome() throws Exception {
    // The tool's data folder lives under user.home, read once when DeveloperTools loads.
    System.setProperty("user.home", AndroidLibraryGraphFactoryTest.tempDirectory("crashlytics-home"));
    // Nothing listens there: a call to the web API fails at once.
    DistributionCommandsTest.pointWebApiAt("http://127.0.0.1:1");
  }

  @Before
  public void createProject() throws Exception {
    // _project is reassigned for every test, to a folder named app under that test's temp root.
    _project = tmp.newFolder("app");
    write(new File(_project, "AndroidManifest.xml"), MANIFEST);
    write(new File(_project, "res/values/strings.xml"),
        "<resources><string name=\"app_name\">Rocket</string></resources>");
    // Creates the assets folder, which is where the tests later read crashlytics-build.properties.
    new File(_project, "assets").mkdir();
  }

  private static void write(File file, String text) throws Exception {
    // Creates any missing parent folders, so nested paths such as res/values/strings.xml can be
    // written into a fresh project.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Builds args.length + 2 entries. For example, run("-cleanupResourceFile") passes
   * {"-projectPath", <project path>, "-cleanupResourceFile"}. With no args only the project path
   * is sent, which the error test uses to reach the missing-argument error.
   */
  private void run(String... args) {
    String[] all = new String[args.length + 2];
    all[0] = "-projectPath";
    all[1] = _project.getPath();
    System.arraycopy(args, 0, all, 2, args.length);
    DeveloperTools.processArgs(all);
  }

  private File resourceFile() {
    return new File(_project, "res/values/com_crashlytics_export_strings.xml");
  }

  private Properties buildProperties() throws Exception {
    return PropertiesUtils.read(new File(_project, "assets/crashlytics-build.properties"));
  }

  @Test
  public void generateResourceFileWritesTheBuildIdAndKeepsTheFileOnTheNextRun() throws Exception {
    // The first run creates both files, and the build id in the properties must appear as a string
    // value in the resource XML.
    run("-generateResourceFile");
    Properties props = buildProperties();
    String buildId = props.getProperty("build_id");
    assertTrue(read(resourceFile()).contains(">" + buildId + "</string>"));
    assertEquals("Rocket", props.getProperty("app_name"));
    assertEquals("com.acme.rocket", props.getProperty("package_name"));
    assertEquals("7", props.getProperty("version_code"));
    assertEquals("1.2", props.getProperty("version_name"));

    // The second run updates the id inside the existing file and leaves the rest of it alone.
    write(resourceFile(), read(resourceFile()).replace("</resources>",
        "<string name=\"mine\">kept</string></resources>"));
    // The user's own string, added before this run, shows whether the rerun edits the file in
    // place.
    run("-generateResourceFile");
    String resources = read(resourceFile());
    String newId = buildProperties().getProperty("build_id");
    // Each run makes a new id: the rerun must not reuse the first id, and no trace of the old one
    // may remain in the file.
    assertFalse(newId.equals(buildId));
    assertTrue(resources.contains(">" + newId + "</string>"));
    assertFalse(resources.contains(buildId));
    assertTrue(resources.contains("<string name=\"mine\">kept</string>"));
  }

  @Test
  public void cleanupResourceFileRemovesBothGeneratedFiles() throws Exception {
    // Generating first makes sure both files exist, so their absence afterwards comes from the
    // cleanup command.
    run("-generateResourceFile");
    run("-cleanupResourceFile");
    assertFalse(resourceFile().exists());
    assertFalse(new File(_project, "assets/crashlytics-build.properties").exists());
  }

  @Test
  public void storeDeobsKeepsTheMappingUnderTheBuildIdInTheDataFolder() throws Exception {
    File mapping = tmp.newFile("mapping.txt");
    // A one-line mapping; the stored copy must match it exactly.
    write(mapping, "com.acme.rocket.Main -> a:\n");
    run("-generateResourceFile", "-obfuscating", "-obfuscator", "proguard", "-obVer", "4.7",
        "-storeDeobs", mapping.getPath());

    // The stored file is named after the build id that the same run wrote. It sits under deobs in
    // the project's data folder, which lies inside the temporary user.home set by the class setup.
    File stored = new File(StandardAndroidProject.getDataDirectory(_project),
        "deobs/" + buildProperties().getProperty("build_id") + ".txt");
    assertEquals("com.acme.rocket.Main -> a:\n", read(stored));
  }

  @Test
  public void aBadApiKeyOrNoCommandEndsInTheToolsOwnError() throws Exception {
    // Only the key is replaced, so the rest of the manifest stays valid and the failure comes from
    // the key check.
    write(new File(_project, "AndroidManifest.xml"), MANIFEST.replace(API_KEY, "not-a-key"));
    assertToolError("Crashlytics found an invalid API key: not-a-key", "-generateResourceFile");
    // No arguments beyond -projectPath.
    assertToolError("Required argument(s) missing.");
  }

  /**
   * processArgs reports failures as a PluginException, and the cause carries the text. The check
   * compares only the start of the cause's message, so text after the expected prefix may vary.
   */
  private void assertToolError(String message, String... args) {
    try {
      run(args);
      fail("no error");
    } catch (PluginException e) {
      // The actual message is also the assertion message, so a mismatch prints what the tool said.
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith(message));
    }
  }
}
