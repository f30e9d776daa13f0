package com.crashlytics.tools.bootstrap;

import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks for updates on a background thread at fixed intervals and applies them: an update of
 * the bootstrapper is installed and followed by a restart of the host, an update of the
 * components replaces the loaded bundles. The components vote on each update first.
 */
public class AsyncUpdateService {
  private static final Logger LOG = Logger.getLogger(AsyncUpdateService.class.getName());

  private final OsgiBootstrapper _bootstrapper;
  /**
   * volatile, so a finder set from another thread is seen by the next check on the updater thread.
   */
  private volatile UpdateFinder _updateFinder;
  private ScheduledExecutorService _executor;

  public AsyncUpdateService(OsgiBootstrapper bootstrapper, UpdateFinder updateFinder) {
    _bootstrapper = bootstrapper;
    _updateFinder = updateFinder;
  }

  /**
   * @param startupDelay milliseconds before the first check
   * @param interval milliseconds between the end of a check and the start of the next
   */
  public synchronized void startUpdater(long startupDelay, long interval) {
    // Drops any earlier executor, so only one schedule ever runs.
    stopUpdater();
    _executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Crashlytics Updater");
        // Daemon, so a waiting updater never keeps the host from exiting.
        thread.setDaemon(true);
        return thread;
      }
    });
    // Fixed delay: checks never overlap, and a slow check pushes the next one back.
    _executor.scheduleWithFixedDelay(_check, startupDelay, interval, TimeUnit.MILLISECONDS);
  }

  public synchronized void stopUpdater() {
    if (_executor != null) {
      // shutdownNow also interrupts a check that is in progress.
      _executor.shutdownNow();
      _executor = null;
    }
  }

  public void setUpdateFinder(UpdateFinder updateFinder) {
    _updateFinder = updateFinder;
  }

  /**
   * Runs a check now on the updater thread, if the updater is running.
   */
  public synchronized void immediatelyCheckForUpdates() {
    if (_executor != null) {
      // Runs on the same single thread, so it never overlaps a scheduled check. After stopUpdater
      // it does nothing.
      _executor.execute(_check);
    }
  }

  private void checkForUpdates() throws BootstrapException {
    // Read once, so the whole check uses one finder even if setUpdateFinder runs meanwhile.
    UpdateFinder finder = _updateFinder;
    // A bootstrapper update takes precedence. Components updates are only looked for when there is
    // none.
    Update update = finder.findBootstrapperUpdate();
    boolean bootstrapperUpdate = update != null;
    if (!bootstrapperUpdate) {
      update = finder.findComponentsUpdate();
      if (update == null) {
        return;
      }
    }

    // The components vote before anything changes. A refused update is tried again at the next
    // check.
    if (!_bootstrapper.requestUnload()) {
      LOG.info("Update to " + update.getVersion() + " postponed: a component is busy");
      return;
    }
    try {
      if (bootstrapperUpdate) {
        _bootstrapper.updateBootstrapper(update);
      } else {
        _bootstrapper.updateComponents(update);
      }
    } catch (BootstrapException e) {
      // Withdraws the agreed unload only on failure, then rethrows so _check logs it.
      _bootstrapper.cancelUnloadRequest();
      throw e;
    }
    if (bootstrapperUpdate) {
      // The host restarts only after the bootstrapper update installed without error. A components
      // update needs no restart.
      _bootstrapper.restartHostEnvironment();
    }
  }

  private final Runnable _check = new Runnable() {
    @Override
    public void run() {
      // an exception would cancel the schedule, so every failure ends here
      try {
        checkForUpdates();
      } catch (Exception e) {
        LOG.log(Level.WARNING, "Update check failed", e);
      }
    }
  };
}
