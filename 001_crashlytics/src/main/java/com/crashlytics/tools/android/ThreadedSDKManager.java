/*
 * Submits each call of the wrapped manager as a Callable to a single-thread executor, and the
 * caller then blocks on the Future. run maps the outcome back to the caller's exception types.
 * dispose stops the worker and then disposes the wrapped manager.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.NamedThreadBuilder;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every call of the wrapped manager on one worker thread, so downloads and copies of the
 * cached SDK never overlap. Callers still wait for the result.
 */
public class ThreadedSDKManager implements SDKManager {
  private final SDKManager _delegate;
  private final ExecutorService _executor =
      Executors.newSingleThreadExecutor(new NamedThreadBuilder("crashlytics-sdk-manager"));

  public ThreadedSDKManager(SDKManager delegate) {
    _delegate = delegate;
  }

  @Override
  public boolean copyCachedSDK(final String apiKey, final PersistedSDK currentSDK) throws IOException {
    return run(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return _delegate.copyCachedSDK(apiKey, currentSDK);
      }
    });
  }

  @Override
  public boolean updateCachedSDK(final WebApi api, final String apiKey) throws IOException {
    return run(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return _delegate.updateCachedSDK(api, apiKey);
      }
    });
  }

  @Override
  public boolean isSdkAvailable(final String apiKey) {
    try {
      return run(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return _delegate.isSdkAvailable(apiKey);
        }
      });
    } catch (IOException e) {
      // An IOException from run, including one caused by an interrupted wait, is reported as no
      // SDK available. Runtime exceptions still propagate.
      return false;
    }
  }

  @Override
  public void dispose() {
    // Stops the worker first, interrupting any call that is running, and only then disposes the
    // wrapped manager.
    _executor.shutdownNow();
    _delegate.dispose();
  }

  private boolean run(Callable<Boolean> task) throws IOException {
    try {
      return _executor.submit(task).get();
    } catch (InterruptedException e) {
      // Catching InterruptedException clears the thread's interrupt flag, so it is set again here
      // for callers further up the stack to see.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while waiting for the SDK manager", e);
    } catch (ExecutionException e) {
      // Unwraps the task's failure. An IOException or RuntimeException is rethrown as it is, and
      // any other cause, such as an Error, is wrapped in a new IOException.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new IOException(e.getCause());
    }
  }
}
