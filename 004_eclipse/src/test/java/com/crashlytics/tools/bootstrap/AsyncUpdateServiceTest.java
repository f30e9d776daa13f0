/*
 * Checks that the updater, given a finder that always offers a bootstrapper update, applies it
 * through the bootstrapper and then restarts the host on its background thread.
 */
package com.crashlytics.tools.bootstrap;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsyncUpdateServiceTest {
  @Rule
  public TemporaryFolder _temp = new TemporaryFolder();

  @Test
  public void appliesTheBootstrapperUpdateOfItsFinderAndRestarts() throws Exception {
    final FileUpdate found = new FileUpdate(new File("feature.zip"), "2.0.0");
    final Update[] applied = new Update[1];
    final CountDownLatch restarted = new CountDownLatch(1);
    // Null context and archive provider suffice: the constructor only creates the working
    // directory, and the bootstrapper-update path never touches bundles.
    OsgiBootstrapper bootstrapper = new OsgiBootstrapper(null, _temp.getRoot(), null,
        Collections.<String>emptyList()) {
      @Override
      public void updateBootstrapper(Update update) {
        applied[0] = update;
      }

      @Override
      public void restartHostEnvironment() {
        restarted.countDown();
      }
    };

    AsyncUpdateService service = new AsyncUpdateService(bootstrapper, new UpdateFinder() {
      @Override
      public Update findBootstrapperUpdate() {
        return found;
      }

      @Override
      public Update findComponentsUpdate() {
        return null;
      }
    });
    // Zero delay starts the first check at once; the 60 s interval keeps any second check outside
    // the 10 s wait.
    service.startUpdater(0, 60000);
    try {
      // restartHostEnvironment runs only after updateBootstrapper returns, so once the latch opens
      // applied[0] is set.
      assertTrue(restarted.await(10, TimeUnit.SECONDS));
      assertSame(found, applied[0]);
    } finally {
      service.stopUpdater();
    }
  }
}
