/*
 * Runs another ProjectAssemblyListener's callbacks on a single background thread, so they run one
 * at a time in the order they were submitted. preBuild and preExport wait for their task to finish
 * before returning. postBuild, postExport and dispose only queue their task and return at once.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.core.resources.IProject;

public class ThreadedAssemblyListener implements ProjectAssemblyListener {

    /**
     * The single worker serialises all callbacks, so a postBuild that is still queued finishes
     * before a later preBuild starts.
     */
    private final ExecutorService _sdkExecutor = Executors.newSingleThreadExecutor();
    private ProjectAssemblyListener _baseListener;

    public ThreadedAssemblyListener(ProjectAssemblyListener baseListener) {
        _baseListener = baseListener;
    }

    @Override
    public void preBuild(final IProject project) {
       // Blocking keeps the caller from going on until the base listener's preBuild has run.
       tryAndBlock(_sdkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                _baseListener.preBuild(project);
            }
        }));
    }

    @Override
    public void postBuild(final IProject project) {
        // Returns without waiting, and the returned Future is not inspected.
        _sdkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                _baseListener.postBuild(project);
            }
        });
    }

    @Override
    public void preExport(final IProject project) {
          tryAndBlock(_sdkExecutor.submit(new Runnable() {
              @Override
              public void run() {
                  _baseListener.preExport(project);
              }
          }));
    }

    @Override
    public void postExport(final IProject project) {
        _sdkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                _baseListener.postExport(project);
            }
        });
    }

    /**
     * Each failure is logged and swallowed, so the caller carries on even if the base listener
     * threw.
     */
    private void tryAndBlock(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Crashlytics project assembly task was interrupted.", e);
        } catch (ExecutionException e) {
            DeveloperTools.logE("Crashlytics project assembly task had an execution exception.", e);
        } catch (Exception e) {
            DeveloperTools.logE("Crashlytics could not perform assembly task.", e);
        }
    }

    @Override
    public void dispose() {
        // dispose is queued behind any pending callbacks, so it runs after all of them.
        _sdkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                _baseListener.dispose();
            }
        });
    }
}
