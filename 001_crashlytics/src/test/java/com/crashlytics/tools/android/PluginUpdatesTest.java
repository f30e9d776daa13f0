/*
 * Tests release notes being downloaded, staged and committed, and the cached SDK download, against
 * an ApiServer whose downloads folder holds a plugin notes page and an SDK jar. setUp logs a web
 * API in, installs it as the tool's shared one and builds a ReleaseNotesManager over a factory.
 * That factory's plugin notes come from the server's downloads URL and keep their files and update
 * flag in a temporary folder. The manager is also set as listener of the current plugin notes, and
 * DefaultSDKManager uses that same manager.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.RestfulKitApi;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.stub.server.ApiServer;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Release notes fetched and staged, and the SDK download, against the stand-in web service. The
 * plugin release notes come from the stand-in's downloads instead of their fixed public address.
 */
public class PluginUpdatesTest {
  /** The key of the first organization in the stand-in's seed; its SDK there is 1.1.13. */
  private static final String ACME_API_KEY = "af4d7c8b391a56a00c15cca203a6593a9ad273d1";
  /**
   * Body of the plugin notes page; the merged notes must end with it.
   */
  private static final String PLUGIN_NOTES = "<html><body>Plugin 1.3.0</body></html>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ApiServer _server;
  private WebApi _api;
  private File _downloads;
  private File _notesDir;
  private ReleaseNotesManager _manager;

  @Before
  public void setUp() throws Exception {
    _server = DistributionCommandsTest.startServer(tmp.newFolder("server"));
    _downloads = new File(_server.getDataDir(), "downloads");
    _downloads.mkdirs();
    Files.write(new File(_downloads, "AndroidReleaseNotes.html").toPath(),
        PLUGIN_NOTES.getBytes(StandardCharsets.UTF_8));
    // An empty jar whose manifest gives Implementation-Version 1.1.13, the SDK version the server
    // offers for the key.
    writeJar(new File(_downloads, "crashlytics-1.1.13.jar"), "1.1.13");

    _api = DeveloperTools.createWebApi(RestfulWebApi.AuthType.LEGACY);
    _api.authenticateUser("ada@example.com", "correct-horse");
    DeveloperTools.setWebApi(_api);

    _notesDir = tmp.newFolder("notes");
    // Only the plugin notes are overridden: they download to release_notes.html.dl, are committed
    // as release_notes.html, and use the .hasUpdate file as their persisted flag.
    ReleaseNotesFactory factory = new FilePersistedReleaseNotesFactory("Android", _notesDir,
        new RestfulKitApi(_api, _server.getUrl())) {
      @Override
      public PluginReleaseNotes createPluginReleaseNotes(boolean isFabricNotes) {
        return new PluginReleaseNotes(_server.getUrl() + "/downloads/AndroidReleaseNotes.html",
            new File(_notesDir, "release_notes.html"), new File(_notesDir, "release_notes.html.dl"),
            "resources/files/releaseNotes/AndroidReleaseNotes.html",
            new FilePersistedFlag(new File(_notesDir, ".hasUpdate")));
      }
    };
    StageableReleaseNotes current = factory.createPluginReleaseNotes(PluginProperties.isFabricEnabled());
    _manager = new ReleaseNotesManager(factory, current);
    // Links the current notes back to the manager, whose isUpdated is checked after commit.
    current.setListener(_manager);
  }

  @After
  public void tearDown() {
    _server.stop();
  }

  private static void writeJar(File file, String version) throws Exception {
    // Writes a jar with no entries whose manifest holds only the version, which getVersion reads
    // back in the SDK test.
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    new JarOutputStream(new FileOutputStream(file), manifest).close();
  }

  @Test
  public void kitAndPluginReleaseNotesAreFetchedThenCommitted() throws Exception {
    Optional<ReleaseNotes> kitNotes =
        _manager.downloadKitReleaseNotes("com.crashlytics.sdk.android.crashlytics", "2.3.0");
    Optional<StageableReleaseNotes> pluginNotes =
        _manager.downloadPluginReleaseNotes(PluginProperties.isFabricEnabled());
    assertTrue(kitNotes.isPresent());
    assertTrue(pluginNotes.isPresent());
    // Downloaded notes are only staged until they are committed.
    assertFalse(_manager.getReleaseNotes().isUpdated());
    // The committed file does not exist yet; only the .dl download is present.
    assertFalse(new File(_notesDir, "release_notes.html").exists());

    // Committing puts the staged notes in place and marks the manager's notes as updated.
    pluginNotes.get().commit();

    assertTrue(_manager.getReleaseNotes().isUpdated());
    String merged = FileUtils.streamToString(_manager.getKitAndPluginReleaseNotes().getInput());
    // The merged stream has the kit notes text first and the plugin page last.
    assertTrue(merged, merged.contains("Adds Answers."));
    assertTrue(merged, merged.endsWith(PLUGIN_NOTES));
  }

  @Test
  public void sdkIsDownloadedAndCopiedIntoAProjectWithAnOlderOne() throws Exception {
    DefaultSDKManager sdkManager = new DefaultSDKManager(new File(tmp.getRoot(), "sdks"), _manager);
    // The sdks folder starts empty, so no SDK is cached for the key.
    assertFalse(sdkManager.isSdkAvailable(ACME_API_KEY));

    assertTrue(sdkManager.updateCachedSDK(_api, ACME_API_KEY));
    assertTrue(sdkManager.isSdkAvailable(ACME_API_KEY));
    assertTrue(_manager.getReleaseNotes().isUpdated());
    // The cached SDK is the newest the service has, so there is nothing more to download.
    assertFalse(sdkManager.updateCachedSDK(_api, ACME_API_KEY));

    File projectJar = tmp.newFile("crashlytics.jar");
    writeJar(projectJar, "1.1.10");
    FileBasedSDK projectSdk = new FileBasedSDK(projectJar);
    // The project jar is at 1.1.10, older than the cached 1.1.13, so it is replaced; a second copy
    // finds equal versions and returns false.
    assertTrue(sdkManager.copyCachedSDK(ACME_API_KEY, projectSdk));
    assertEquals("1.1.13", projectSdk.getVersion());
    assertFalse(sdkManager.copyCachedSDK(ACME_API_KEY, projectSdk));
  }

  @Test
  public void sdkIsNotDownloadedWithoutItsReleaseNotes() throws Exception {
    // With the plugin notes page removed, updateCachedSDK returns false and caches nothing.
    new File(_downloads, "AndroidReleaseNotes.html").delete();
    DefaultSDKManager sdkManager = new DefaultSDKManager(new File(tmp.getRoot(), "sdks"), _manager);

    assertFalse(sdkManager.updateCachedSDK(_api, ACME_API_KEY));
    assertFalse(sdkManager.isSdkAvailable(ACME_API_KEY));
  }
}
