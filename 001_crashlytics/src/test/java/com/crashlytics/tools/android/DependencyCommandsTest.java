/*
 * Drives the resolveDependencies and checkForUpdates commands of DeveloperTools end to end on a
 * temporary Ant-style project. Before any test runs, the class moves user.home to a temporary
 * folder, points the web API URLs at port 1 on the loopback address and switches to the local kit
 * repository. Each test then gets a fresh project: a manifest, a project.properties that already
 * references one library, and a separate properties file that lists two kits. Results are read
 * back from the files the command writes or from what it prints to System.out.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactoryTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * resolveDependencies and checkForUpdates, run through DeveloperTools on an Ant/Eclipse style
 * project whose properties name two kits of stubs/kit-repo; reports depends on core, which
 * depends on the jar util, and the repository also holds share 1.1.0.
 */
public class DependencyCommandsTest {
  /**
   * Prefix of each generated kit folder: the kit group with dots turned into dashes plus an
   * underscore, so group com.example.kits and artifact reports give com-example-kits_reports.
   */
  private static final String KIT = "com-example-kits_";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File _project;
  private File _properties;

  /**
   * Runs once for the whole class, so every test keeps its data folder, web requests and kit
   * lookups away from the real home folder and away from any real service.
   */
  @BeforeClass
  public static void keepOffTheNetworkAndTheRealHome() throws Exception {
    System.setProperty("user.home", AndroidLibraryGraphFactoryTest.tempDirectory("crashlytics-home"));
    DistributionCommandsTest.pointWebApiAt("http://127.0.0.1:1");
    AndroidLibraryGraphFactoryTest.useLocalKitRepository();
  }

  @Before
  public void createProject() throws Exception {
    _project = tmp.newFolder("app");
    write(new File(_project, "AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.acme.rocket\" android:versionCode=\"1\" android:versionName=\"1.0\">"
            + "<application><meta-data android:name=\"io.fabric.ApiKey\""
            + " android:value=\"0123456789abcdef0123456789abcdef01234567\"/></application>"
            + "</manifest>\n");
    new File(_project, "res/values").mkdirs();
    write(new File(_project, "project.properties"),
        "# kept\ntarget=android-19\nandroid.library.reference.1=../mylib\n");
    // The kit list lives outside the project folder and reaches the tool only through -properties
    // on each run.
    _properties = new File(tmp.getRoot(), "crashlytics.properties");
    write(_properties,
        "dependencies=com.example.kits:reports:1.0.0, com.example.kits:share:1.0.0\n");
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Every command runs with the same project, the same properties file and NDK support on; the
   * command name becomes a flag by a leading dash, so "checkForUpdates" is passed as
   * "-checkForUpdates".
   */
  private void run(String command) {
    DeveloperTools.processArgs(new String[] {"-projectPath", _project.getPath(),
        "-properties", _properties.getPath(), "-enableNDK", "true", "-" + command});
  }

  @Test
  public void resolveDependenciesBuildsAKitProjectPerAarAndReferencesTheRootKits()
      throws Exception {
    run("resolveDependencies");
    // A second run replaces the kit references instead of adding more.
    run("resolveDependencies");

    // The existing lines, including the comment and the ../mylib reference, stay first and in
    // their order, and the two root kits take the next free reference numbers, 2 and 3.
    assertEquals("# kept\ntarget=android-19\nandroid.library.reference.1=../mylib\n"
        + "android.library.reference.2=kit-libs/" + KIT + "reports\n"
        + "android.library.reference.3=kit-libs/" + KIT + "share\n",
        read(new File(_project, "project.properties")));
    File kitLibs = new File(_project, "kit-libs");
    String[] kits = kitLibs.list();
    Arrays.sort(kits);
    // core is not in the kit list but gets its own folder because reports depends on it; the names
    // are sorted because File.list returns them in no set order.
    assertEquals(Arrays.asList(KIT + "core", KIT + "reports", KIT + "share"), Arrays.asList(kits));
    // A kit project is marked as a library and points at its own dependency as a sibling folder,
    // so reports refers to ../com-example-kits_core.
    assertEquals("target=android-19\nandroid.library=true\n"
        + "android.library.reference.1=../" + KIT + "core\n",
        read(new File(kitLibs, KIT + "reports/project.properties")));
    File core = new File(kitLibs, KIT + "core");
    assertTrue(new File(core, "AndroidManifest.xml").isFile());
    assertTrue(new File(core, "res/values/values.xml").isFile());
    assertTrue(new File(core, "libs/" + KIT + "core.jar").isFile());
    // The plain jar util goes into libs of core, the kit that depends on it directly, and is not
    // repeated in reports, which reaches it only through core.
    assertTrue(new File(core, "libs/util-1.0.0.jar").isFile());
    assertFalse(new File(kitLibs, KIT + "reports/libs/util-1.0.0.jar").exists());
  }

  @Test
  public void theDependenciesOptionNamesTheKitsOnTheCommandLine() throws Exception {
    // With the properties file emptied, -dependencies is the only source of kits, so share is the
    // only kit resolved.
    write(_properties, "");
    DeveloperTools.processArgs(new String[] {"-projectPath", _project.getPath(),
        "-properties", _properties.getPath(), "-enableNDK", "true",
        "-dependencies", "com.example.kits:share:1.0.0", "-resolveDependencies"});
    assertEquals(Arrays.asList(KIT + "share"), Arrays.asList(new File(_project, "kit-libs").list()));
  }

  @Test
  public void checkForUpdatesReportsTheKitWithANewerRelease() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // System.out is swapped for a buffer and put back in the finally block, so a failing run
    // cannot leave later tests printing into the buffer.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      run("checkForUpdates");
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString("UTF-8");
    assertTrue(printed, printed.contains("| A new version of com.example.kits:share is available!"));
    assertTrue(printed.contains("Update your kits.properties entry to 'com.example.kits:share:1.1.0'"));
    // The repository holds share 1.1.0 next to the listed 1.0.0 but holds nothing newer for
    // reports, so only share is reported.
    assertFalse(printed.contains("com.example.kits:reports"));
  }
}
