/*
 * Checks that sortedGroupBy groups issues by build and orders each group by impact, highest first.
 */
package com.crashlytics.tools.ide.controller.issues;

import static org.junit.Assert.assertEquals;

import com.crashlytics.api.Issue;
import com.crashlytics.swing.issues.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RetrieveIssuesWorkerTest {

  private static Issue issue(int impact, String title, String build) {
    // Only impact, title and build vary; the other fields are fixed so that they cannot affect
    // grouping or order.
    return new Issue(null, impact, title, "com.example." + title, 1, 1, 1, build, "http://127.0.0.1/" + title,
        Issue.EventType.CRASH);
  }

  @Test
  public void groupsIssuesByBuildWithTheHighestImpactFirst() {
    Issue low = issue(1, "Low", "1.0 (3)");
    Issue other = issue(2, "Other", "1.1 (4)");
    Issue high = issue(5, "High", "1.0 (3)");

    // The input puts low before high, so the expected order shows that sorting happened.
    Map<Build, List<Issue>> groups = RetrieveIssuesWorker.sortedGroupBy(Arrays.asList(low, other, high));

    assertEquals(2, groups.size());
    // The key pairs the build string with its number, 3 for "1.0 (3)".
    assertEquals(Arrays.asList(high, low), groups.get(new Build("1.0 (3)", 3)));
    assertEquals(Arrays.asList(other), groups.get(new Build("1.1 (4)", 4)));
  }
}
