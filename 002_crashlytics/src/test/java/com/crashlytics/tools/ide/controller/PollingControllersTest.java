/*
 * Checks that the issue and beta controllers' scheduled tasks ask the server for data on every
 * run, not just the first. One InvocationHandler backs dynamic proxies for the web API, the
 * executor and both listeners. Calls whose names begin with "schedule" store their task instead of
 * running it, and calls that return a List record the method name and answer empty. The test then
 * runs every stored task twice and compares the recorded request names.
 */
package com.crashlytics.tools.ide.controller;

import static org.junit.Assert.assertEquals;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.controller.beta.BetaController;
import com.crashlytics.tools.ide.controller.issues.IssuesController;
import com.google.common.base.Optional;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

/**
 * The issues and beta panes poll the server every two minutes through the controllers' schedules.
 */
public class PollingControllersTest {

  /**
   * Copy-on-write lists iterate over a snapshot, so a task added while the stored tasks are being
   * run does not break the loop and is not run in that pass.
   */
  private final List<String> _requests = new CopyOnWriteArrayList<String>();
  private final List<Runnable> _scheduled = new CopyOnWriteArrayList<Runnable>();

  /** Lists are answered empty and recorded; anything else is answered null. */
  private final InvocationHandler _recorder = new InvocationHandler() {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Assumes the first argument of every schedule call is a Runnable; the call returns null, so
      // callers get no future.
      if (method.getName().startsWith("schedule")) {
        _scheduled.add((Runnable) args[0]);
      } else if (method.getReturnType() == List.class) {
        _requests.add(method.getName());
        return Collections.emptyList();
      }
      return null;
    }
  };

  /**
   * The proxy implements only the given interface and sends every call to the shared recorder.
   */
  private <T> T recorder(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, _recorder));
  }

  @Test
  public void everyPollAsksTheServerAgain() {
    // The recording web API is installed through a static setter, so the controllers reach it
    // without being handed it directly.
    DeveloperTools.setWebApi(recorder(WebApi.class));
    // The organization's enrollments map beta distribution to "true".
    Organization org = new Organization("org-1", "acme", "Acme", "0123456789abcdef", 1, "secret",
        Collections.<String, Object>singletonMap(Organization.ENROLLMENT_BETA_DISTRIBUTION, "true"), false);
    App app = new App("app-1", "Rocket", "com.acme.rocket", "android", null, org, App.Status.ACTIVATED,
        Collections.<String>emptyList(), Optional.<String>absent());

    // Because the executor only stores tasks, nothing polls until the loop below runs them by
    // hand.
    ScheduledExecutorService executor = recorder(ScheduledExecutorService.class);
    new IssuesController(executor, null).onIssuePaneShown(recorder(IssuesController.IssueListener.class),
        Issue.EventType.CRASH, app);
    new BetaController(executor, null).onBetaPaneShown(recorder(BetaController.BetaListener.class), app);
    // Runs every stored task twice; each run must trigger its own server request.
    for (int poll = 0; poll < 2; poll++) {
      for (Runnable scheduled : _scheduled) {
        scheduled.run();
      }
    }

    // Each round records getIssues and then getReleaseSummaries, in the order the two panes were
    // shown.
    assertEquals(Arrays.asList("getIssues", "getReleaseSummaries", "getIssues", "getReleaseSummaries"),
        _requests);
  }
}
