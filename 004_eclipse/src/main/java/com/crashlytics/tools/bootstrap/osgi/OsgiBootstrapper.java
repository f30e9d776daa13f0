package com.crashlytics.tools.bootstrap.osgi;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Loads the managed components: installs the bundles of a zip archive through the BundleContext
 * (or updates the installed ones where the archive holds a newer version) and starts the start
 * bundles in their order. Installed bundles stay in the framework between runs, so an archive
 * never downgrades a bundle that a components update brought in.
 */
public abstract class OsgiBootstrapper {
  private static final Logger LOG = Logger.getLogger(OsgiBootstrapper.class.getName());
  /**
   * The location is built from the symbolic name, so each name has one location.
   */
  private static final String LOCATION_PREFIX = "crashlytics-managed:";

  private final BundleContext _context;
  private final File _bundlesDir;
  private final BundleArchiveProvider _bundleArchiveProvider;
  private final List<String> _startBundles;

  public OsgiBootstrapper(BundleContext context, File workingDir,
      BundleArchiveProvider bundleArchiveProvider, List<String> startBundles) throws IOException {
    _context = context;
    // Only the working directory is made here. The bundle directory is made by the first install.
    BootstrapperFileUtils.verifyDirectory(workingDir);
    _bundlesDir = new File(workingDir, ".bundles");
    _bundleArchiveProvider = bundleArchiveProvider;
    _startBundles = startBundles;
  }

  protected BundleContext getBundleContext() {
    return _context;
  }

  /**
   * Installs the update of the bootstrapper itself; the host is restarted afterwards.
   */
  public abstract void updateBootstrapper(Update update) throws BootstrapException;

  public abstract void restartHostEnvironment();

  /**
   * Asks the running components whether they may be unloaded for an update.
   */
  public boolean requestUnload() {
    // This default always agrees. Subclasses may refuse while a component is busy.
    return true;
  }

  /**
   * Called when an update that the components agreed to does not take place.
   */
  public void cancelUnloadRequest() {
  }

  /**
   * Installs the bundles of the provided archive and starts the start bundles.
   */
  public synchronized void loadComponents() throws IOException, BootstrapException {
    // unzip closes the archive stream.
    installArchive(_bundleArchiveProvider.getBundleArchive());
    startComponents();
  }

  /**
   * Stops the start bundles, last started first.
   */
  public synchronized void unloadComponents() throws BootstrapException {
    // Stops in reverse start order. The first bundle that fails to stop ends the loop with the
    // rest still running.
    for (int i = _startBundles.size() - 1; i >= 0; i--) {
      Bundle bundle = findBundle(_startBundles.get(i));
      if (bundle != null) {
        try {
          bundle.stop();
        } catch (BundleException e) {
          throw new BootstrapException("Could not stop " + bundle.getSymbolicName(), e);
        }
      }
    }
  }

  /**
   * Replaces the components with the bundles of the update's archive.
   */
  public synchronized void updateComponents(Update update) throws BootstrapException {
    // Any update other than a FileUpdate fails here with ClassCastException.
    FileUpdate componentsUpdate = (FileUpdate) update;
    // The components are stopped before their bundles are replaced.
    unloadComponents();
    try {
      installArchive(new FileInputStream(componentsUpdate.getUpdateFile()));
      startComponents();
    } catch (IOException e) {
      // Restarts whatever is installed now, old or partly updated bundles, before the failure is
      // reported.
      restartComponentsAfterFailure();
      throw new BootstrapException("Could not install components from " + componentsUpdate, e);
    } catch (BootstrapException e) {
      restartComponentsAfterFailure();
      throw e;
    }
  }

  private void restartComponentsAfterFailure() {
    try {
      startComponents();
    } catch (BootstrapException e) {
      LOG.log(Level.WARNING, "Could not restart components", e);
    }
  }

  private void installArchive(InputStream archive) throws IOException, BootstrapException {
    BootstrapperFileUtils.verifyDirectory(_bundlesDir);
    // Clears the previous archive's jars so only this archive's are read.
    BootstrapperFileUtils.cleanDirectory(_bundlesDir);
    // Flattened, so every jar sits at the top level that listFiles reads.
    BootstrapperFileUtils.unzip(archive, _bundlesDir, true);

    List<Bundle> updated = new ArrayList<Bundle>();
    // Every file here is opened as a jar. One that is not a jar makes JarFile throw and ends the
    // install.
    for (File jar : _bundlesDir.listFiles()) {
      Manifest manifest;
      JarFile jarFile = new JarFile(jar);
      try {
        // The manifest is read while the jar is open. The jar is closed before the framework reads
        // it.
        manifest = jarFile.getManifest();
      } finally {
        jarFile.close();
      }
      String name = manifest == null ? null
          : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
      // A jar without a symbolic name is not a bundle and is skipped.
      if (name == null) {
        continue;
      }
      // drops directives such as ";singleton:=true"
      name = name.split(";")[0].trim();
      // A missing Bundle-Version parses as 0.0.0, which is never newer than an installed bundle.
      Version version = Version.parseVersion(
          manifest.getMainAttributes().getValue(Constants.BUNDLE_VERSION));

      Bundle installed = findBundle(name);
      try {
        // An equal or older archive version leaves the installed bundle as it is. This is what
        // prevents downgrades.
        if (installed == null) {
          LOG.info("Installing " + name + " " + version);
          // installBundle and update both close the stream they are given.
          _context.installBundle(LOCATION_PREFIX + name, new FileInputStream(jar));
        } else if (version.compareTo(installed.getVersion()) > 0) {
          LOG.info("Updating " + name + " " + installed.getVersion() + " to " + version);
          installed.update(new FileInputStream(jar));
          updated.add(installed);
        }
      } catch (BundleException e) {
        // One failure ends the loop. Bundles installed or updated before it stay in the framework.
        throw new BootstrapException("Could not install " + jar.getName(), e);
      }
    }

    // Only updated bundles need rewiring. New installs are resolved when they start.
    if (!updated.isEmpty()) {
      refresh(updated);
    }
  }

  /**
   * Rewires the updated bundles and their dependents so that the new classes are used.
   */
  private void refresh(List<Bundle> bundles) throws BootstrapException {
    final CountDownLatch done = new CountDownLatch(1);
    // Bundle 0 is the system bundle. refreshBundles returns at once and calls the listener when
    // the refresh ends.
    _context.getBundle(0).adapt(FrameworkWiring.class).refreshBundles(bundles,
        new FrameworkListener() {
          @Override
          public void frameworkEvent(FrameworkEvent event) {
            done.countDown();
          }
        });
    try {
      // Waits with no timeout.
      done.await();
    } catch (InterruptedException e) {
      throw new BootstrapException("Interrupted while refreshing bundles", e);
    }
  }

  /**
   * Starts bundles in the order of _startBundles, skipping ones not installed. The first start
   * failure leaves the rest unstarted.
   */
  private void startComponents() throws BootstrapException {
    for (String name : _startBundles) {
      Bundle bundle = findBundle(name);
      if (bundle == null) {
        LOG.log(Level.INFO, "No bundle " + name + " installed, not starting it");
        continue;
      }
      try {
        bundle.start();
      } catch (BundleException e) {
        throw new BootstrapException("Could not start " + name, e);
      }
    }
  }

  private Bundle findBundle(String symbolicName) {
    // Returns the first bundle with the name, if several are installed.
    for (Bundle bundle : _context.getBundles()) {
      if (symbolicName.equals(bundle.getSymbolicName())) {
        return bundle;
      }
    }
    return null;
  }
}
