/*
 * Runs the interactive onboard command and the injectable manifest through DeveloperTools, with an
 * ApiServer started for each test. The answers to the tool's prompts are fed in by replacing
 * System.in with a byte stream; tearDown restores System.in and stops the server. Each test starts
 * from the same minimal manifest in a fresh project with an empty res folder. Afterwards the tests
 * check the manifest, kits.properties and fabric.properties.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.stub.server.ApiServer;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactoryTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The onboard command and the injectable manifest, run through DeveloperTools against the
 * stand-in web service.
 */
public class OnboardCommandTest {
  /** The key of the first organization in the stand-in's seed. */
  private static final String ACME_API_KEY = "af4d7c8b391a56a00c15cca203a6593a9ad273d1";
  /**
   * The starting manifest; the decline test compares the file with it character for character.
   */
  private static final String MANIFEST =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
          + "    package=\"com.acme.rocket\">\n"
          + "    <application android:label=\"Rocket\">\n"
          + "        <activity android:name=\".MainActivity\"/>\n"
          + "    </application>\n"
          + "</manifest>\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ApiServer _server;
  private InputStream _stdin;
  private File _project;

  @BeforeClass
  public static void keepOffTheRealHome() throws Exception {
    // The tool's data folder lives under user.home, read once when DeveloperTools loads.
    System.setProperty("user.home", AndroidLibraryGraphFactoryTest.tempDirectory("crashlytics-home"));
  }

  @Before
  public void setUp() throws Exception {
    _server = DistributionCommandsTest.startServer(tmp.newFolder("server"));
    // Kept so that tearDown can put the real System.in back after onboard has replaced it.
    _stdin = System.in;
    _project = tmp.newFolder("app");
    tmp.newFolder("app", "res");
    Files.write(manifest().toPath(), MANIFEST.getBytes(StandardCharsets.UTF_8));
  }

  @After
  public void tearDown() {
    System.setIn(_stdin);
    _server.stop();
  }

  private File manifest() {
    return new File(_project, "AndroidManifest.xml");
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private void onboard(String answers) {
    // Each answer is one line of the stream, and the tool consumes them in prompt order, so the
    // string needs one line per prompt.
    System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
    DeveloperTools.processArgs(new String[] {"-onboard", "-projectPath", _project.getPath(),
        "-fabricEmail", "ada@example.com", "-fabricPassword", "correct-horse"});
  }

  @Test
  public void onboardAppliesTheAcceptedChangesForTheChosenOrganization() throws Exception {
    // The user belongs to two organizations: a wrong answer is asked again, then the first is
    // chosen and the three changes (fabric.properties, kits.properties, manifest) are accepted.
    onboard("7\n1\ny\ny\ny\n");

    String manifest = read(manifest());
    // The chosen organization's key is written as a meta-data entry, and an INTERNET permission is
    // added beside it.
    assertTrue(manifest, manifest.contains("android:name=\"io.fabric.ApiKey\"\n"
        + "            android:value=\"" + ACME_API_KEY + "\""));
    assertTrue(manifest, manifest.contains(
        "<uses-permission android:name=\"android.permission.INTERNET\" />"));
    String kits = read(new File(_project, "kits.properties"));
    // The SDK and its NDK kit are added as the last two lines of kits.properties.
    assertTrue(kits, kits.endsWith("com.crashlytics.sdk.android:crashlytics:2.3.0\n"
        + "com.crashlytics.sdk.android:crashlytics-ndk:1.0.0\n"));
    String fabric = read(new File(_project, "fabric.properties"));
    for (String line : new String[] {"enableNDK=true", "androidNdkOut=obj", "androidNdkLibsOut=libs"}) {
      assertTrue(fabric, fabric.contains(line + "\n"));
    }
  }

  @Test
  public void declinedChangesLeaveTheProjectUntouched() throws Exception {
    // The second organization is chosen and all three changes are refused, so no file is written
    // or changed.
    onboard("2\nn\nn\nn\n");

    assertEquals(MANIFEST, read(manifest()));
    assertFalse(new File(_project, "kits.properties").exists());
    assertFalse(new File(_project, "fabric.properties").exists());
  }

  @Test
  public void injectableManifestGetsTheApiKey() throws Exception {
    // -injectableManifest with an explicit -apiKey writes the key under the name
    // com.crashlytics.ApiKey, not io.fabric.ApiKey as onboard does.
    DeveloperTools.processArgs(new String[] {"-generateResourceFile", "-injectableManifest",
        "-apiKey", ACME_API_KEY, "-projectPath", _project.getPath()});

    String manifest = read(manifest());
    assertTrue(manifest, manifest.contains("android:name=\"com.crashlytics.ApiKey\"\n"
        + "            android:value=\"" + ACME_API_KEY + "\""));
  }
}
