/*
 * Runs the uploadDeobs, uploadDist and buildEvent commands through DeveloperTools against an
 * ApiServer started for each test, then reads the server's recorded state as JSON. Each test gets
 * a new temporary user.home, a fresh server data folder and a project whose manifest carries
 * versionName 1.2, versionCode 7 and the API key. Every command runs with that project path and
 * the build secret. Tests that build an APK first run -generateResourceFile, which writes the
 * assets/crashlytics-build.properties file that the apk helper packs. pointWebApiAt and
 * startServer are static and package-visible, so the other command tests reuse them.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.ota.DadsApiException;
import com.crashlytics.api.ota.DistributionController;
import com.crashlytics.stub.server.ApiServer;
import com.crashlytics.tools.android.exception.PluginException;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * uploadDeobs, uploadDist and buildEvent, run through DeveloperTools against the web service
 * stand-in.
 */
public class DistributionCommandsTest {
  /** The key and secret of the first organization (Acme Apps) in the stand-in's seed. */
  private static final String API_KEY = "af4d7c8b391a56a00c15cca203a6593a9ad273d1";
  /**
   * Build secret sent with -apiSecret on every run; together with API_KEY it belongs to the
   * organization that the server records as org-1.
   */
  private static final String BUILD_SECRET =
      "307c609f87da43c3d563428a4f7efdf9857f4871fd10465732c4ab11a985a08c";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ApiServer _server;
  private File _project;

  /** Points the web API clients at the URL. */
  static void pointWebApiAt(String url) {
    // Sets all four client URL properties to the same base URL; DependencyCommandsTest uses this
    // to aim them at an address where nothing answers.
    for (String property : new String[] {"crashlytics.webApiUrl", "crashlytics.cmApiUrl",
        "crashlytics.distributionUploadsApiUrl", "crashlytics.kitApiUrl"}) {
      System.setProperty(property, url);
    }
  }

  /** Starts the stand-in with its data in the folder and points the web API clients at it. */
  static ApiServer startServer(File dataDir) throws Exception {
    // Starts the server, then rewrites the client URL properties to its address, so clients
    // created afterwards in this JVM talk to it.
    ApiServer server = ApiServer.start(0, dataDir, null);
    pointWebApiAt(server.getUrl());
    return server;
  }

  @Before
  public void startServerAndCreateProject() throws Exception {
    // The tool's data folder lives under user.home, read once when DeveloperTools loads.
    System.setProperty("user.home", Files.createTempDirectory("crashlytics-home").toString());
    // A new data folder for each test keeps records from earlier tests out of getState, which the
    // size checks rely on.
    _server = startServer(tmp.newFolder("server"));
    _project = tmp.newFolder("app");
    write(new File(_project, "AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.acme.rocket\" android:versionCode=\"7\" android:versionName=\"1.2\">"
            + "<application><meta-data android:name=\"io.fabric.ApiKey\" android:value=\""
            + API_KEY + "\"/></application></manifest>");
    new File(_project, "res").mkdirs();
  }

  @After
  public void stopServer() {
    _server.stop();
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private void run(String... args) {
    // Puts the project path and build secret in the first four slots and copies the caller's
    // arguments after them, so ("-uploadDist", "x.apk") becomes six arguments.
    String[] all = new String[args.length + 4];
    all[0] = "-projectPath";
    all[1] = _project.getPath();
    all[2] = "-apiSecret";
    all[3] = BUILD_SECRET;
    System.arraycopy(args, 0, all, 4, args.length);
    DeveloperTools.processArgs(all);
  }

  /**
   * Builds a minimal APK: a zip holding only the build properties that -generateResourceFile
   * wrote, so that command must run first or readAllBytes fails. A signed APK also gets empty
   * CERT.SF and CERT.RSA entries under META-INF, which the last test shows is enough for the tool
   * to treat it as signed.
   */
  private File apk(boolean signed) throws Exception {
    File apk = tmp.newFile(signed ? "signed.apk" : "unsigned.apk");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
    zip.putNextEntry(new ZipEntry("assets/crashlytics-build.properties"));
    zip.write(Files.readAllBytes(new File(_project, "assets/crashlytics-build.properties")
        .toPath()));
    if (signed) {
      zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
      zip.putNextEntry(new ZipEntry("META-INF/CERT.RSA"));
    }
    zip.close();
    return apk;
  }

  @Test
  public void uploadDeobsSendsTheStoredMappingAndMovesItOutOfTheCache() throws Exception {
    File mapping = tmp.newFile("mapping.txt");
    write(mapping, "com.acme.rocket.Main -> a:\n");
    run("-generateResourceFile", "-obfuscating", "-obfuscator", "proguard", "-obVer", "4.7",
        "-storeDeobs", mapping.getPath(), "-uploadDeobs");

    JSONArray mappings = (JSONArray) _server.getState().get("code_mappings");
    assertEquals(1, mappings.size());
    JSONObject uploaded = (JSONObject) mappings.get(0);
    assertEquals("proguard", uploaded.get("type"));
    assertEquals("org-1", uploaded.get("organization_id"));
    assertTrue(new File((String) uploaded.get("path")).isFile());
    File dataDir = StandardAndroidProject.getDataDirectory(_project);
    // After a successful upload the deobs folder in the project's data directory is left empty.
    assertEquals(0, new File(dataDir, "deobs").list().length);
  }

  @Test
  public void uploadDistCreatesTheReleaseWithItsNotesAndTesters() throws Exception {
    run("-generateResourceFile");
    // The emails are one comma-separated argument; one of them is also a member of the group
    // friends, so that tester must be counted once.
    run("-uploadDist", apk(true).getPath(), "-betaDistributionReleaseNotes", "Try the new map",
        "-betaDistributionEmails", "new@example.com, sam@example.com",
        "-betaDistributionGroupAliases", "friends");

    JSONObject release = (JSONObject) ((JSONArray) _server.getState().get("releases")).get(0);
    assertEquals("1.2", release.get("display_version"));
    assertEquals("7", release.get("build_version"));
    assertEquals("Try the new map", ((JSONObject) release.get("release_notes")).get("body"));
    // Two by email and the two testers of the group "friends", one of whom is also named by email.
    assertEquals(3, ((JSONArray) release.get("access")).size());
  }

  /** The runnable jar's main ends only once the build event has reached the server. */
  @Test
  public void buildEventReachesTheServerBeforeTheToolEnds() throws Exception {
    // Starts a separate JVM with the same classpath and user.home so the tool's main runs until
    // its own exit. Only the web and code-mapping URLs are passed as -D options, because the child
    // process does not get this JVM's system properties.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + System.getProperty("user.home")));
    for (String property : new String[] {"crashlytics.webApiUrl", "crashlytics.cmApiUrl"}) {
      command.add("-D" + property + "=" + _server.getUrl());
    }
    command.addAll(Arrays.asList(DeveloperTools.class.getName(), "-projectPath",
        _project.getPath(), "-apiSecret", BUILD_SECRET, "-generateResourceFile", "-buildEvent"));
    // An exit code of 0 plus an event recorded as soon as waitFor returns shows that the event was
    // sent before the process ended.
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());

    JSONArray events = (JSONArray) _server.getState().get("build_events");
    assertEquals(1, events.size());
    JSONObject event = (JSONObject) events.get(0);
    assertEquals("com.acme.rocket", event.get("package_name"));
    assertEquals("org-1", event.get("organization_id"));
    String resource = new String(Files.readAllBytes(new File(_project,
        "res/values/com_crashlytics_export_strings.xml").toPath()), StandardCharsets.UTF_8);
    // The build id recorded by the server must also appear in the generated resource file, which
    // ties the event to this build.
    assertTrue(resource, resource.contains((String) event.get("build_id")));
  }

  /** As the beta pages' "+ Add" does: no APK, the testers go to the release that exists. */
  @Test
  public void testersAreAddedToTheExistingReleaseWithoutAnUpload() throws Exception {
    run("-generateResourceFile");
    File apk = apk(true);
    run("-uploadDist", apk.getPath());
    JSONObject release = (JSONObject) ((JSONArray) _server.getState().get("releases")).get(0);
    // Kept to show that adding testers later leaves the stored APK reference unchanged.
    Object stored = release.get("file");

    // Only emails are given and no new APK is uploaded; uploadDistribution returns true and adds
    // the tester to the single existing release instead of creating a second one.
    assertTrue(addTesters(apk, "kim@example.com"));
    assertEquals(1, ((JSONArray) _server.getState().get("releases")).size());
    assertEquals(stored, release.get("file"));
    assertEquals(1, ((JSONArray) release.get("access")).size());
    // The server refuses a malformed address, and its message reaches the caller unchanged inside
    // a DadsApiException.
    try {
      addTesters(apk, "kim at example");
      fail("an invalid email should be refused");
    } catch (DadsApiException e) {
      assertEquals("Invalid email address: kim at example", e.getMessage());
    }
  }

  private static boolean addTesters(File apk, String email) throws Exception {
    // Calls DistributionController directly with the tool's shared web API rather than going
    // through processArgs, so server errors arrive as DadsApiException and are not wrapped.
    return new DistributionController.Builder(DeveloperTools.getWebApi(), API_KEY, BUILD_SECRET,
        ApkUtils.readBuildPropertiesFromApk(apk), 100).setEmails(Arrays.asList(email)).build()
        .uploadDistribution();
  }

  @Test
  public void anUnsignedApkOrAnUnknownGroupEndsInTheToolsOwnError() throws Exception {
    run("-generateResourceFile");
    // The unsigned APK has no META-INF signature entries, so distribution stops before any upload.
    assertDistributionError("can't distribute the unsigned APK", "-uploadDist",
        apk(false).getPath());
    assertDistributionError("Unknown group: nobody", "-uploadDist", apk(true).getPath(),
        "-betaDistributionGroupAliases", "nobody");
  }

  /**
   * Passes only if the run throws PluginException whose cause message contains the given text,
   * because the tool wraps the underlying error as the cause.
   */
  private void assertDistributionError(String message, String... args) {
    try {
      run(args);
      fail("uploadDist should fail");
    } catch (PluginException e) {
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message));
    }
  }
}
