package com.crashlytics.tools.eclipse.updater;

import com.crashlytics.tools.bootstrap.AsyncUpdateService;
import com.crashlytics.tools.bootstrap.UpdateFinder;
import com.crashlytics.tools.bootstrap.osgi.BootstrapperFileUtils;
import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Plugin class for the Crashlytics Updater module.
 */
public class UpdaterPlugin {
  public static final String PLUGIN_ID = "com.crashlytics.tools.eclipse.updater";

  /** Id of the Crashlytics Eclipse Feature. */
  static final String INSTALLED_FEATURE_ID = "com.crashlytics.tools.eclipse";

  /** Id of the Crashlytics Core plugin (first entry in START_BUNDLES_ARRAY). */
  private static final String CORE_PLUGIN_ID ="com.crashlytics.tools.eclipse.core";

  /** Interval between update checks, in milliseconds. */
  private static final int WORKER_INTERVAL = 1000 * 60 * 60;

  //The shared instance
  private static UpdaterPlugin instance;

  private AsyncUpdateService _updateService;
  private final List<Updateable> _watchedPlugins = new LinkedList<Updateable>();
  private File _workingDir;
  private EclipseBootstrapper _bootstrapper;
  private boolean _dynamicOSGi;
  private BundleContext _context;
  private IPath _stateLocation;

  /**
   * Returns the shared instance.
   */
  public static UpdaterPlugin getDefault() {
    return instance;
  }

  /**
   * The constructor.
   */
  public UpdaterPlugin() {
  }

  public void start(final BundleContext context, final IPath stateLocation,
      final Version version,
      final BundleArchiveProvider bundleArchiveProvider) throws Exception {
    instance = this;
    _context = context;
    _stateLocation = stateLocation;

    WorkbenchPlugin.log("--- Crashlytics Updater Plugin is starting ---");
    // Dynamic OSGi is the default; defining the crashlytics.no_osgi property in any form switches
    // to static mode.
    _dynamicOSGi = System.getProperty("crashlytics.no_osgi") == null;
    if (!_dynamicOSGi) {
      WorkbenchPlugin.log(IStatus.WARNING, "ENTERING STATIC OSGI MODE", null);
    }

    // Loading is deferred to a background thread that polls every 250 ms until the workbench runs,
    // so start() returns at once.
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (!PlatformUI.isWorkbenchRunning()) {
          try {
            Thread.sleep(250l);
          }
          catch (InterruptedException e) {
            // interrupted while waiting for the workbench; give up
            return;
          }
        }

        _workingDir = new File(stateLocation.toFile(), ".crashlytics_data");
        IScopeContext scope = ConfigurationScope.INSTANCE;
        WorkbenchPlugin.log("Starting " + UpdaterPlugin.PLUGIN_ID + "(" + version.toString()
                            + ") with location: " + scope.getLocation()
                            + "\n\t Managed plugins version: " + getManagedPluginsVersion());

        legacyCleanup();

        try {
          if (!_dynamicOSGi) {
            // in static OSGi mode, start the components directly
            HashSet<String> startBundles =
              new HashSet<String>(Arrays.asList(EclipseBootstrapper.START_BUNDLES_ARRAY));

            for (Bundle b : context.getBundles()) {
              if (startBundles.contains(b.getSymbolicName())) {
                b.start();
              }
            }
            // In static mode no bootstrapper is created, so _bootstrapper stays null and the
            // update service is never started.
            return;
          }

          _bootstrapper = new EclipseBootstrapper(context, _workingDir, bundleArchiveProvider);
          _bootstrapper.loadComponents();
        } catch (Exception e) {
          WorkbenchPlugin.log(IStatus.ERROR,
            "Exception while loading Crashlytics OSGi bundles.", e);
        }
      }
    }, "Crashlytics Bootstrapper").start();
  }

  /**
   * _bootstrapper is assigned on the background thread without locking, so stop() may see null if
   * loading has not finished.
   */
  public synchronized void stop(BundleContext context) throws Exception {
    stopCheckingForUpdates();

    if (_bootstrapper != null) {
      _bootstrapper.unloadComponents();
      _bootstrapper = null;
    }
  }

  /**
   * Starts the update service.
   * @param updateFinder finder used to locate updates
   * @param startupDelay time in milliseconds to wait for first update check
   */
  public synchronized void startCheckingForUpdates(UpdateFinder updateFinder,
      long startupDelay) {
    // Stops any previous service first so only one update schedule runs at a time.
    stopCheckingForUpdates();

    if (_dynamicOSGi) {
      // The interval is one hour: 1000 * 60 * 60 = 3,600,000 ms.
      _updateService = new AsyncUpdateService(_bootstrapper, updateFinder);
      _updateService.startUpdater(startupDelay, WORKER_INTERVAL);
    } else {
      WorkbenchPlugin.log(IStatus.WARNING,
        "Static OSGi Mode enabled, ignoring call to UpdaterPlugin#startCheckingForUpdates", null);
    }
  }

  /**
   * Stops the update service, if one is running.
   */
  public synchronized void stopCheckingForUpdates() {
    if (_updateService != null) {
      _updateService.stopUpdater();
      _updateService = null;
    }
  }

  public synchronized void checkForUpdatesImmediately(
      UpdateFinder newUpdateFinder) {
    // Does nothing unless startCheckingForUpdates has created a service.
    if (_updateService != null) {
      _updateService.setUpdateFinder(newUpdateFinder);
      _updateService.immediatelyCheckForUpdates();
    }
  }

  /**
   * Register a new plugin that should be notified when an update is available
   * The plugin will be asked to uninstall when the feature update is about
   * to happen.  It can refuse the update, and the updater will get
   * uninstall status from each registered plugin prior to applying the update.
   * @param plugin A new plugin to track.
   */
  public void registerUpdateablePlugin(Updateable plugin) {
    // Not synchronized, while requestUnload iterates the same list through an unmodifiable view.
    _watchedPlugins.add(plugin);
  }

  /**
   * @param plugin An uninstall-able plugin that has been unloaded.
   */
  public void unregisterUpdateablePlugin(Updateable plugin) {
    _watchedPlugins.remove(plugin);
  }

  /**
   * @return unmodifiable list of updateable plugins
   */
  List<Updateable> getWatchedPlugins() {
    // A view rather than a copy, so later registrations show through to callers.
    return Collections.unmodifiableList(_watchedPlugins);
  }

  /**
   * Get the version of com.crashlytics.tools.eclipse.core
   *
   * @return the version of com.crashlytics.tools.eclipse.core installed
   */
  public Version getManagedPluginsVersion() {
    // Returns 0.0.0 when the core bundle is not installed.
    Version version = new Version(0, 0, 0);
    for (Bundle b : _context.getBundles()) {
      if (b.getSymbolicName().equals(CORE_PLUGIN_ID)) {
        version = b.getVersion();
        break;
      }
    }
    return version;
  }

  public Version getFeatureVersion() {
    String versionString = null;
    for (IBundleGroupProvider provider : Platform.getBundleGroupProviders()) {
      for (IBundleGroup group : provider.getBundleGroups()) {
        // The first provider and group with a matching id win.
        if (group.getIdentifier().equals(INSTALLED_FEATURE_ID)) {
          versionString = group.getVersion();
          break;
        }
      }
      if (versionString != null) {
        break;
      }
    }

    if (versionString == null) {
      WorkbenchPlugin.log(IStatus.WARNING,
        "Feature " + INSTALLED_FEATURE_ID + " version not found.", null);
      // Parses as 0.0.0 with the qualifier "00xUnknownVersion", so a missing feature sorts below
      // any real version.
      versionString = "0.0.0.00xUnknownVersion";
    }

    return Version.parseVersion(versionString);
  }

 /**
  * Deletes data left over from the previous Crashlytics updater process.
  * Also removes old version of dropins folder
  */
  private void legacyCleanup() {
    // Files are removed before the folder because File.delete only removes empty directories.
    File managedPluginsDir =
      new File(_stateLocation.toFile(), ".managedPlugins");
    if (managedPluginsDir.exists()) {
      BootstrapperFileUtils.cleanDirectory(managedPluginsDir);
      managedPluginsDir.delete();
    }

    // Built from the install location URL's path; File.separator makes the relative dropins path
    // match the platform.
    File crashlyticsDropins = new File(
        Platform.getInstallLocation().getURL().getFile(),
        "dropins" + File.separator + "com.crashlytics" + File.separator);
    if (crashlyticsDropins.exists()) {
      WorkbenchPlugin.log(
          "Removing legacy crashlytics-specific dropins directory: " + crashlyticsDropins);
      BootstrapperFileUtils.cleanDirectory(crashlyticsDropins);
      crashlyticsDropins.delete();
    }
  }
}
