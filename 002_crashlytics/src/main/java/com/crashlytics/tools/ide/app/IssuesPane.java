/*
 * Shows the issues of one event type in a selectable table and passes user actions on to a shared
 * IssuesController. Showing the pane puts the table into its awaiting state and registers the pane
 * with the controller for its type; hiding it unregisters it. The controller later calls
 * issuesUpdated, which rebuilds the rows with this pane as their IssueTableIssueListener.
 * Selecting a row calls that row's onSelected, and while the table is empty, pressing inside the
 * force-crash control asks the controller to force a crash.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.swing.FadingCardPanel;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.swing.issues.IssueSelectionTable;
import com.crashlytics.swing.issues.IssueTableIssue;
import com.crashlytics.swing.issues.IssueTableItem;
import com.crashlytics.tools.ide.controller.issues.IssuesController;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.SortedMap;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IssuesPane implements AppPane, IssuesController.IssueListener, IssueTableIssue.IssueTableIssueListener {

  private final Issue.EventType _type;
  private final IssueSelectionTable _issueTable;
  private final IssuesController _issuesController;

  public IssuesPane(Issue.EventType type, final IssuesController controller) {
    _type = type;
    _issuesController = controller;
    _issueTable = new IssueSelectionTable();
    _issueTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent event) {
        // Acts only once the selection stops adjusting, so a drag or keyboard change fires
        // onSelected once for the final row; a cleared selection yields null and is ignored.
        if (!event.getValueIsAdjusting()) {
          IssueTableItem selected = _issueTable.getSelected();
          if (selected != null) {
            selected.onSelected();
          }
        }
      }
    });
    _issueTable.addMouseListener(new MouseAdapter() {
      // Computed once, when the listener is created, from the control's height at that moment.
      int forceCrashEndY =
          IssueSelectionTable.FORCE_CRASH_START_Y + IssueSelectionTable.CONTROL_FORCE_CRASH.getHeight();
      @Override
      public void mousePressed(MouseEvent e) {
        // The click region exists only while the table has no rows, and spans the force-crash
        // control's height from its top, top inclusive and bottom exclusive.
        if (_issueTable.getRowCount() == 0 &&
                e.getY() >= IssueSelectionTable.FORCE_CRASH_START_Y &&
                e.getY() < forceCrashEndY) {
          _issuesController.forceCrashSelected();
        }
      }
    });
  }

  @Override public void dispose() {}

  @Override
  public void paneShown(App application) {
    // The table is reset to awaiting data every time the pane is shown, before the controller is
    // asked for this type's issues.
    _issueTable.setAwaitingData();
    _issuesController.onIssuePaneShown(this, _type, application);
  }

  @Override
  public void paneHidden() {
    _issuesController.onIssuePaneHidden(this, _type);
  }

  public void addTo(FadingCardPanel issueCardContainer) {
    // The card is added under the event type's name, so each type gets its own card in the shared
    // container.
    issueCardContainer.add(_issueTable.addToScrollPane(), _type.name);
  }

  @Override
  public void issuesUpdated(SortedMap<Build, List<Issue>> issues) {
    _issueTable.setObjects(IssueTableIssue.createRows(issues, _type, this));
  }

  @Override
  public void issueSelected(Issue issue) {
    _issuesController.issueSelected(issue);
    // The selection is cleared 500 ms later so the same row can be selected again; Swing fires a
    // selection event only when the selection actually changes.
    UiUtils.delayAsyncExec(500L, new Runnable() {
      @Override public void run() {
        _issueTable.clearSelection();
      }
    });

  }
}
