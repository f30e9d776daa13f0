/*
 * Resolves kits from a file-based Ivy repository under stubs/kit-repo and checks the library graph
 * that AndroidLibraryGraphFactory builds. It covers dependency order, roots, direct and transitive
 * dependencies, timestamps, failures for unknown kits and for cycles, and detection of newer
 * releases. setUp calls useLocalKitRepository once; that method sets the system properties the
 * factory and Ivy read. tempDirectory is also used by other test classes, such as the resource
 * command tests, for throwaway folders. Kits are written as "artifact:version", and all of them
 * belong to the com.example.kits organisation.
 */
package com.crashlytics.tools.android.project.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resolution against the file-based kit repository in stubs/kit-repo.
 */
public class AndroidLibraryGraphFactoryTest {

  /** Points the factory at stubs/kit-repo and Ivy's cache at a temp folder. */
  public static void useLocalKitRepository() throws Exception {
    // Walks up from the working directory to the first folder that contains stubs/kit-repo, so the
    // tests work from the module folder or from any folder above it.
    File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
    while (!new File(dir, "stubs/kit-repo").isDirectory()) {
      dir = dir.getParentFile();
    }
    // The repository is given as a file: URI of that folder.
    System.setProperty("crashlytics.kitRepositoryUrl",
        new File(dir, "stubs/kit-repo").toURI().toString());
    // A fresh Ivy home means the resolve cannot reuse a cache left by an earlier run.
    System.setProperty("ivy.home", tempDirectory("ivy"));
  }

  /** A temp folder deleted when the tests end. */
  public static String tempDirectory(String prefix) throws Exception {
    // Deletion happens when the JVM exits, not after each test, and deleteQuietly ignores any
    // failure.
    final File directory = Files.createTempDirectory(prefix).toFile();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        FileUtils.deleteQuietly(directory);
      }
    });
    return directory.getPath();
  }

  @BeforeClass
  public static void setUp() throws Exception {
    useLocalKitRepository();
  }

  /**
   * Each string is split at the colon: "share:1.1.0" becomes artifact share, revision 1.1.0, in
   * com.example.kits.
   */
  private static ModuleRevisionId[] kits(String... artifactVersions) {
    List<ModuleRevisionId> kits = new ArrayList<ModuleRevisionId>();
    for (String artifactVersion : artifactVersions) {
      String[] parts = artifactVersion.split(":");
      kits.add(ModuleRevisionId.newInstance("com.example.kits", parts[0], parts[1]));
    }
    return kits.toArray(new ModuleRevisionId[kits.size()]);
  }

  private static List<String> names(Iterable<AndroidLibrary> libraries) {
    List<String> names = new ArrayList<String>();
    for (AndroidLibrary library : libraries) {
      // Strips the organisation prefix from the name and adds .jar to libraries that are not AARs.
      // A jar named com-example-kits_util therefore becomes "util.jar", while an AAR stays "core".
      names.add(library.name.replace("com-example-kits_", "") + (library.isAar() ? "" : ".jar"));
    }
    return names;
  }

  @Test
  public void buildsTheGraphOfTheKitsAndTheirTransitiveDependencies() throws Exception {
    ModuleRevisionId[] kits = kits("reports:1.0.0", "share:1.0.0");
    AndroidLibraryGraph graph = AndroidLibraryGraphFactory.getLibraries(
        AndroidLibraryGraphFactory.getDefaultResolution(kits), kits);

    // Dependencies come before the libraries that need them, so util.jar and core precede the two
    // requested kits, and those two are the roots.
    assertEquals(Arrays.asList("util.jar", "core", "reports", "share"),
        names(graph.getTopologicalSort()));
    assertEquals(Arrays.asList("reports", "share"), names(graph.getRootLibraries()));
    AndroidLibrary reports = graph.getRootLibraries().get(0);
    // getOnlyElement fails unless reports has exactly one direct AAR dependency.
    AndroidLibrary core = Iterables.getOnlyElement(graph.getDirectAarDependencies(reports));
    assertEquals(Arrays.asList("util.jar"), names(graph.getTransitiveJarDependencies(core)));
    assertEquals("1.0.0", core.version);
  }

  /** A later resolve, from Ivy's cache, gives the same timestamps, so no kit looks changed. */
  @Test
  public void aSecondResolveGivesTheSameTimestamps() throws Exception {
    // A fresh Ivy home, then two resolves: the first fills the cache and the second reads from it,
    // and the timestamps must match entry for entry.
    System.setProperty("ivy.home", tempDirectory("ivy"));
    ModuleRevisionId[] kits = kits("reports:1.0.0", "share:1.0.0");
    assertEquals(timestamps(kits), timestamps(kits));
  }

  private static List<String> timestamps(ModuleRevisionId[] kits) throws Exception {
    List<String> timestamps = new ArrayList<String>();
    for (AndroidLibrary library : AndroidLibraryGraphFactory.getLibraries(
        AndroidLibraryGraphFactory.getDefaultResolution(kits), kits).getTopologicalSort()) {
      // Each entry pairs the library name with its timestamp, so the comparison also checks that
      // the order stays the same.
      timestamps.add(library.name + " " + library.timestamp);
    }
    return timestamps;
  }

  @Test
  public void anUnknownKitAndACycleFail() throws Exception {
    try {
      // DependencyException is thrown by the resolution itself, before any graph is built.
      AndroidLibraryGraphFactory.getDefaultResolution(kits("nosuchkit:1.0.0"));
      fail("an unknown kit must not resolve");
    } catch (AndroidLibraryGraphFactory.DependencyException expected) {
    }
    ModuleRevisionId[] loop = kits("loop-a:1.0.0");
    try {
      // Here resolution succeeds, and it is the graph building that rejects the cycle with
      // IllegalArgumentException.
      AndroidLibraryGraphFactory.getLibraries(AndroidLibraryGraphFactory.getDefaultResolution(loop), loop);
      fail("a dependency cycle must not make a graph");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void findsTheKitsWithANewerRelease() throws Exception {
    // Only share has a newer release in the repository, so the map holds the single pair share
    // 1.0.0 to share 1.1.0; reports is up to date and does not appear.
    assertEquals(ImmutableMap.of(kits("share:1.0.0")[0], kits("share:1.1.0")[0]),
        AndroidLibraryGraphFactory.getOutOfDateModules(kits("reports:1.0.0", "share:1.0.0")));
  }
}
