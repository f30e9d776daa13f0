/*
 * Exercises the native symbol commands of DeveloperTools: generating cSYM files from an ELF
 * library, caching them in the project's data folder, uploading them to an ApiServer, and the
 * one-step externalCSymUpload. Each test compiles a small library with debug info into
 * obj/local/test-abi through ElfDataTest and copies it into libs/test-abi, the same layout an NDK
 * build leaves. The run helper adds -enableNDK true to every command. The tests then check cSYM
 * file names and contents and the uploads that the server records.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.stub.server.ApiServer;
import com.crashlytics.tools.android.exception.PluginException;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.codemapping.CodeMappingException;
import com.crashlytics.tools.utils.elf.ElfDataTest;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * generateCSyms, cacheCSyms, uploadCSyms and externalCSymUpload through DeveloperTools, on a
 * project whose obj/local/<abi>/ holds a library built here with gcc -g.
 */
public class NativeSymbolCommandsTest {
  private static final String API_KEY = "af4d7c8b391a56a00c15cca203a6593a9ad273d1";
  /**
   * Folder name used under both obj/local and libs; the cSYM file name takes its architecture from
   * os.arch instead.
   */
  private static final String ABI = "test-abi";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File _project;
  private File _manifest;
  private File _lib;
  private ApiServer _server;

  @BeforeClass
  public static void keepOutOfTheRealHome() throws Exception {
    // The tool's data folder lives under user.home, read once when DeveloperTools loads.
    System.setProperty("user.home", Files.createTempDirectory("crashlytics-home").toString());
  }

  @Before
  public void createProject() throws Exception {
    _server = DistributionCommandsTest.startServer(tmp.newFolder("server"));
    _project = tmp.newFolder("app");
    _manifest = new File(_project, "AndroidManifest.xml");
    writeManifest(API_KEY);
    new File(_project, "res/values").mkdirs();
    File objDir = new File(_project, "obj/local/" + ABI);
    objDir.mkdirs();
    _lib = ElfDataTest.buildLibrary(objDir, "demo", "-g");
    // The app ships a copy of it under libs/; stripping is not needed for the id.
    FileUtils.copyFileToDirectory(_lib, new File(_project, "libs/" + ABI));
  }

  @After
  public void stopServer() {
    _server.stop();
  }

  /**
   * Rewrites the manifest with the given key; one test puts in a key the server does not know so
   * that its uploads are refused.
   */
  private void writeManifest(String apiKey) throws Exception {
    Files.write(_manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"com.acme.rocket\" android:versionCode=\"7\" android:versionName=\"1.2\">"
        + "<application><meta-data android:name=\"io.fabric.ApiKey\" android:value=\"" + apiKey
        + "\"/></application></manifest>").getBytes(StandardCharsets.UTF_8));
  }

  private void run(String... args) {
    // Puts the project path and -enableNDK true in the first four slots, then copies the caller's
    // arguments after them.
    String[] all = new String[args.length + 4];
    all[0] = "-projectPath";
    all[1] = _project.getPath();
    all[2] = "-enableNDK";
    all[3] = "true";
    System.arraycopy(args, 0, all, 4, args.length);
    DeveloperTools.processArgs(all);
  }

  private File dataDir(String name) {
    return new File(StandardAndroidProject.getDataDirectory(_project), name);
  }

  /** The one cSYM file the library gives, named module-arch-uuid.cSYM. */
  private File cSymIn(File dir) throws Exception {
    // The expected architecture is x86_64 when the JVM reports amd64 and aarch64 otherwise. The
    // uuid is the MD5 hex of the library's bytes, giving a name such as demo-x86_64-<md5>.cSYM.
    String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : "aarch64";
    String uuid = DigestUtils.md5Hex(Files.readAllBytes(_lib.toPath()));
    File[] files = dir.listFiles();
    // Exactly one file is expected, so this check also fails if a folder still holds an older
    // cSYM.
    assertEquals(1, files.length);
    assertEquals("demo-" + arch + "-" + uuid + ".cSYM", files[0].getName());
    return files[0];
  }

  private JSONObject onlyUpload() {
    JSONArray mappings = (JSONArray) _server.getState().get("code_mappings");
    // Exactly one code mapping is expected, so an extra or repeated upload fails here.
    assertEquals(1, mappings.size());
    return (JSONObject) mappings.get(0);
  }

  @Test
  public void generateCSymsWritesFunctionsWithTheirLines() throws Exception {
    run("-generateCSyms");
    String cSym = FileUtils.readFileToString(cSymIn(dataDir("csyms-gen")), StandardCharsets.UTF_8);
    // nm -P prints each symbol as name, type, address and size; the regex keeps the address of the
    // text symbol compute without its leading zeros, which is how the cSYM writes addresses.
    String compute = ElfDataTest.run("nm", "-P", _lib.getPath()).replaceAll(
        "(?s).*\ncompute T 0*([0-9a-f]+).*", "$1");
    // compute starts at line 5 of the source; helper is in the table too
    assertTrue(cSym, cSym.contains("\n" + compute + "\t"));
    // Each cSYM line is tab-separated: start address, a second hex field, function name, source
    // file and line number.
    assertTrue(cSym, cSym.matches("(?s).*\n" + compute + "\t[0-9a-f]+\tcompute\tdemo.c\t5\n.*"));
    assertTrue(cSym, cSym.contains("\thelper\tdemo.c\t2\n"));
  }

  @Test
  public void cacheCSymsKeepsTheGeneratedFilesInTheDataFolder() throws Exception {
    File gen = tmp.newFolder("gen");
    // -cSymGen sends generation to the given folder, and -cacheCSyms copies the same content into
    // the data folder's csyms.
    run("-generateCSyms", "-cacheCSyms", "-cSymGen", gen.getPath());
    assertEquals(FileUtils.readFileToString(cSymIn(gen), StandardCharsets.UTF_8),
        FileUtils.readFileToString(cSymIn(dataDir("csyms")), StandardCharsets.UTF_8));
  }

  @Test
  public void cachedCSymsOutliveTheNextBuildsGeneration() throws Exception {
    run("-generateCSyms", "-cacheCSyms");
    // the next build of the library gets its own cSYM beside the one not uploaded yet
    FileUtils.copyFileToDirectory(ElfDataTest.buildLibrary(_lib.getParentFile(), "demo", "-g3"),
        new File(_project, "libs/" + ABI));
    run("-generateCSyms", "-cacheCSyms");
    // The -g3 build has different bytes and so a different MD5 uuid and file name, so both cached
    // files are kept.
    assertEquals(2, dataDir("csyms").listFiles().length);
  }

  @Test
  public void uploadCSymsSendsTheCachedFilesAndArchivesThem() throws Exception {
    run("-generateCSyms", "-cacheCSyms");
    String cSym = FileUtils.readFileToString(cSymIn(dataDir("csyms")), StandardCharsets.UTF_8);
    run("-uploadCSyms");
    JSONObject upload = onlyUpload();
    assertEquals("csym", upload.get("type"));
    assertEquals("com.acme.rocket", upload.get("package_name"));
    // The uploaded file is gzip-compressed; unpacking it gives back the cached text exactly.
    assertEquals(cSym, IOUtils.toString(new GZIPInputStream(
        new FileInputStream((String) upload.get("path"))), StandardCharsets.UTF_8));
    // After the upload the cache is empty, and the file sits in csyms_archive under the same name
    // the server recorded.
    assertEquals(0, dataDir("csyms").listFiles().length);
    assertEquals(upload.get("file_name"), cSymIn(dataDir("csyms_archive")).getName());
  }

  @Test
  public void externalCSymUploadGeneratesAndSendsWithoutTheProject() throws Exception {
    File out = tmp.newFolder("out");
    // No -enableNDK is passed and the manifest, obj and libs folders are named directly; the
    // archive then appears under the folder given as -projectPath.
    DeveloperTools.processArgs(new String[] {"-externalCSymUpload",
        "-projectPath", out.getPath(), "-androidBaseManifest", _manifest.getPath(),
        "-androidNdkOut", new File(_project, "obj").getPath(),
        "-androidNdkLibsOut", new File(_project, "libs").getPath()});
    assertEquals(onlyUpload().get("file_name"), cSymIn(new File(out, "csyms_archive")).getName());
  }

  @Test
  public void aRefusedUploadFailsOnlyWhenSuccessIsRequired() throws Exception {
    writeManifest("0123456789abcdef0123456789abcdef01234567");
    // Without -requireUploadSuccess the refused upload is tolerated and the run ends normally.
    run("-generateCSyms", "-cacheCSyms", "-uploadCSyms");
    File cached = cSymIn(dataDir("csyms"));
    try {
      run("-uploadCSyms", "-requireUploadSuccess");
      fail("no error");
    } catch (PluginException e) {
      assertTrue(e.getCause() instanceof CodeMappingException);
    }
    // A failed upload leaves the cached cSYM in place, so a later upload can retry it.
    assertTrue(cached.isFile());
  }

  @Test
  public void aLibraryThatIsNotElfIsSkippedAndAMissingObjFolderEndsInTheToolsError()
      throws Exception {
    // The library is overwritten with plain text, so it is not ELF and is skipped without an
    // error, leaving nothing in the cache.
    Files.write(_lib.toPath(), "not a library".getBytes(StandardCharsets.UTF_8));
    FileUtils.copyFileToDirectory(_lib, new File(_project, "libs/" + ABI));
    run("-generateCSyms");
    assertFalse(dataDir("csyms").exists() && dataDir("csyms").list().length > 0);

    // With obj removed the NDK output directory is missing, which stops the run with a
    // CodeMappingException wrapped in PluginException.
    FileUtils.deleteDirectory(new File(_project, "obj"));
    try {
      run("-generateCSyms");
      fail("no error");
    } catch (PluginException e) {
      assertTrue(e.getCause() instanceof CodeMappingException);
      assertTrue(e.getCause().getMessage(),
          e.getCause().getMessage().startsWith("Crashlytics could not find NDK output directory"));
    }
  }
}
