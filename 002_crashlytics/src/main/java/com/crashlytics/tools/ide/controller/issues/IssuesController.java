/*
 * Keeps one issue pane per event type and, while any pane is registered, polls for issues every
 * two minutes on the shared scheduled executor. Each poll builds a fresh RetrieveIssuesWorker for
 * the app last passed to onIssuePaneShown. The worker's results come back through
 * onIssuesRetrieved and go to every registered pane, and an authentication failure is passed on to
 * the issues page. Showing a pane always restarts polling with an immediate first run, and hiding
 * the last pane stops it.
 */
package com.crashlytics.tools.ide.controller.issues;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.IssuesPage;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IssuesController implements RetrieveIssuesWorker.IssueWorkerListener {
  /**
   * Two minutes converted to milliseconds, that is 120000.
   */
  private static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);  

  private static final String FORCE_CRASH_URL =
      "http://support.crashlytics.com/knowledgebase/articles/112848-how-do-i-force-a-crash-using-the-android-sdk-";
  
  private final IssuesPage _kitsPage;
  private final ScheduledExecutorService _asyncExecutor;
  /**
   * Holds one pane per event type, so showing a second pane of the same type replaces the first.
   */
  private final Map<Issue.EventType, IssueListener> _listenersByType =
      new HashMap<Issue.EventType, IssueListener>();
  /**
   * Null whenever no polling task is scheduled; each show replaces it rather than adding a second
   * one.
   */
  private ScheduledFuture<?> _maybeIssuesPollingFuture;

  public IssuesController(ScheduledExecutorService asyncExecutor, final IssuesPage kitsPage) {
    _asyncExecutor = asyncExecutor;
    _kitsPage = kitsPage;
  }

  public void issueSelected(Issue issue) {
    try {
      UiUtils.openUrlInBrowser(new URI(issue.getUrl()));
    } catch (final Exception e) {
      // catch generic exception
      DeveloperTools.logE("Unable to open issue url for issue " + issue.getTitle(), e);
    }
  }
  
  public void forceCrashSelected() {
    UiUtils.safeOpenUrlInBrowser(FORCE_CRASH_URL);
  }

  public void onIssuePaneShown(IssueListener issuePane, Issue.EventType type, final App app) {
    _listenersByType.put(type, issuePane);

    // cancel(false) lets a poll already in progress finish but stops further runs, so only one
    // periodic task exists at a time.
    if (_maybeIssuesPollingFuture != null) {
      _maybeIssuesPollingFuture.cancel(false);
      _maybeIssuesPollingFuture = null;
    }

    // A SwingWorker runs only once, so each poll runs a new worker.
    _maybeIssuesPollingFuture =
        _asyncExecutor.scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            new RetrieveIssuesWorker(IssuesController.this, app).run();
          }
        }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  public void onIssuePaneHidden(IssueListener issuePane, Issue.EventType type) {
    _listenersByType.remove(type);

    // Polling goes on while any other event type still has a pane registered.
    if (_listenersByType.size() == 0 && _maybeIssuesPollingFuture != null) {
      _maybeIssuesPollingFuture.cancel(false);
      _maybeIssuesPollingFuture = null;
    }
  }

  @Override
  public void onIssuesRetrieved(SortedMap<Build, List<Issue>> issuesByBuild) {
    for (Map.Entry<Issue.EventType, IssueListener> listener : _listenersByType.entrySet()) {
      listener.getValue().issuesUpdated(issuesByBuild);
    }
  }

  @Override
  public void onUnauthenticated() {
    _kitsPage.onUnauthenticated();
  }

  public interface IssueListener {
    void issuesUpdated(SortedMap<Build, List<Issue>> issuesByBuild);
  }
}
