/*
 * Fetches an app's issues in the background and groups them by build and version. Each group is
 * ordered by descending impact, and the groups are ordered by Build's natural ordering. The map,
 * or an authentication failure, is then reported to the listener. The worker runs once:
 * doInBackground produces the map, then SwingWorker calls done() on the Swing event thread, which
 * reads the outcome through get().
 */
package com.crashlytics.tools.ide.controller.issues;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Issue;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.util.FunctionalUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class RetrieveIssuesWorker extends SwingWorker<SortedMap<Build, List<Issue>>, Void> {
  private static Comparator<Issue> IMPACT_SORT = new Comparator<Issue>() {
    @Override
    public int compare(Issue i1, Issue i2) { return i2.getImpactLevel() - i1.getImpactLevel(); } 
  };
  
  private static FunctionalUtil.Grouper<Issue, Build> BUILD_GROUP =
      new FunctionalUtil.Grouper<Issue, Build>() {
    @Override
    public Build group(Issue element) {
      return new Build(element.getBuild(), element.getVersion());
    }
  };  
    
  private final App _app;
  private final IssueWorkerListener _listener;

  public RetrieveIssuesWorker(IssueWorkerListener listener, App app) {
    _listener = listener;
    _app = app;
  }

  @Override
  public void done() {
    try {
      _listener.onIssuesRetrieved(get());
    } catch (final InterruptedException e) {
      DeveloperTools.logW("Crashlytics encountered an interruption", e);
    } catch (final CancellationException e) {
      DeveloperTools.logW("Crashlytics encountered an cancellation", e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      DeveloperTools.logE("Unable to get issues for " + _app.getName(), cause);

      // An AuthenticationException thrown by doInBackground arrives here as the cause of the
      // ExecutionException; other failures are only logged.
      if (cause instanceof AuthenticationException) {
        _listener.onUnauthenticated();
      }
    }
  }

  @Override
  public SortedMap<Build, List<Issue>> doInBackground() throws AuthenticationException {
    DeveloperTools.logD("Performing issues poll request");
    List<Issue> issues = null;
    try {
      issues = DeveloperTools.getWebApi().getIssues(_app, true);
    } catch (IOException ex) {
      DeveloperTools.logE("Unable to get issues for " + _app.getName(), ex);
    }

    Map<Build,List<Issue>> items = sortedGroupBy(issues);
    // Copying into a TreeMap orders the groups by Build's natural ordering, which gives the
    // SortedMap the listener expects.
    SortedMap<Build,List<Issue>> sortedItems = new TreeMap<Build,List<Issue>>();
    sortedItems.putAll(items);
    DeveloperTools.logD("Completed issues retrieval.");
    return sortedItems;
  }

  public static Map<Build, List<Issue>> sortedGroupBy(Collection<Issue> issues) {
    // Groups the issues by their Build key, then sorts each group's list with IMPACT_SORT.
    return FunctionalUtil.sortValues(IMPACT_SORT, FunctionalUtil.groupBy(BUILD_GROUP, issues));
  }

  public interface IssueWorkerListener {
    void onIssuesRetrieved(SortedMap<Build, List<Issue>> issuesByBuild);
    void onUnauthenticated();
  }
}
