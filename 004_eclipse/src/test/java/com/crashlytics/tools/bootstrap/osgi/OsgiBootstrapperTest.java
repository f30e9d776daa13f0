/*
 * Runs OsgiBootstrapper against a real Equinox framework stored in a temporary folder. It loads a
 * default archive of two manifest-only bundles, applies a components update that raises one of
 * them, checks that an unreadable update leaves the components running, and checks that reloading
 * the older default archive keeps the newer bundle.
 */
package com.crashlytics.tools.bootstrap.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;

public class OsgiBootstrapperTest {
  @Rule
  public TemporaryFolder _temp = new TemporaryFolder();

  private Framework _framework;

  @Before
  public void startFramework() throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    config.put(Constants.FRAMEWORK_STORAGE, _temp.newFolder("storage").getPath());
    _framework = new EquinoxFactory().newFramework(config);
    _framework.start();
  }

  @After
  public void stopFramework() throws Exception {
    _framework.stop();
    _framework.waitForStop(10000);
  }

  @Test
  public void installsStartsAndReplacesBundlesOfTheArchive() throws Exception {
    final byte[] archive = zip(bundle("test.core", "1.0.0"), bundle("test.app", "1.0.0"));
    OsgiBootstrapper bootstrapper = new OsgiBootstrapper(_framework.getBundleContext(),
        _temp.newFolder("work"), new BundleArchiveProvider() {
          @Override
          public InputStream getBundleArchive() {
            return new ByteArrayInputStream(archive);
          }
        }, Arrays.asList("test.core", "test.app", "test.debug")) {
      @Override
      public void updateBootstrapper(Update update) {
      }

      @Override
      public void restartHostEnvironment() {
      }
    };

    bootstrapper.loadComponents();
    assertBundle("test.core", "1.0.0", Bundle.ACTIVE);
    assertBundle("test.app", "1.0.0", Bundle.ACTIVE);

    File update = _temp.newFile("update.zip");
    FileOutputStream out = new FileOutputStream(update);
    // Only test.core rises, from 1.0.0 to 2.0.0; test.app at an equal version is left alone, since
    // installArchive updates only on a strictly higher version.
    out.write(zip(bundle("test.core", "2.0.0"), bundle("test.app", "1.0.0")));
    out.close();
    bootstrapper.updateComponents(new FileUpdate(update, "2.0.0"));
    assertBundle("test.core", "2.0.0", Bundle.ACTIVE);
    assertBundle("test.app", "1.0.0", Bundle.ACTIVE);

    // an update whose archive cannot be read leaves the components running
    try {
      // The missing file makes FileInputStream throw after unloadComponents stopped the bundles,
      // before the bundles folder is touched; updateComponents starts them again and rethrows as a
      // BootstrapException.
      bootstrapper.updateComponents(new FileUpdate(new File(update.getPath() + ".gone"), "3.0.0"));
      fail("no error");
    } catch (BootstrapException e) {
    }
    assertBundle("test.core", "2.0.0", Bundle.ACTIVE);

    // the older default archive leaves the updated bundle in place
    bootstrapper.unloadComponents();
    // A stopped bundle whose wiring is resolved goes back to RESOLVED, not INSTALLED.
    assertBundle("test.core", "2.0.0", Bundle.RESOLVED);
    // The default archive's test.core 1.0.0 is lower than the installed 2.0.0, so installArchive
    // neither reinstalls nor downgrades it and only startComponents has an effect.
    bootstrapper.loadComponents();
    assertBundle("test.core", "2.0.0", Bundle.ACTIVE);
  }

  private void assertBundle(String name, String version, int state) {
    BundleContext context = _framework.getBundleContext();
    int found = 0;
    for (Bundle bundle : context.getBundles()) {
      if (name.equals(bundle.getSymbolicName())) {
        found++;
        assertEquals(Version.parseVersion(version), bundle.getVersion());
        assertEquals(state, bundle.getState());
      }
    }
    // Zero matches means the bundle is missing; more than one means the symbolic name is installed
    // twice.
    assertEquals(1, found);
  }

  /** A bundle with nothing but its manifest. */
  private static byte[] bundle(String name, String version) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    // The singleton directive exercises the split on ';' in installArchive, which must leave the
    // bare symbolic name.
    manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name + ";singleton:=true");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_VERSION, version);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing at once writes a jar holding only the manifest, with no classes and no activator.
    new JarOutputStream(bytes, manifest).close();
    return bytes.toByteArray();
  }

  private static byte[] zip(byte[]... jars) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    for (int i = 0; i < jars.length; i++) {
      // Entries sit in a folder under generic names; unzip with flatten drops the folder, and
      // names and versions come from the manifests.
      zip.putNextEntry(new ZipEntry("plugins/bundle" + i + ".jar"));
      zip.write(jars[i]);
    }
    zip.close();
    return bytes.toByteArray();
  }
}
