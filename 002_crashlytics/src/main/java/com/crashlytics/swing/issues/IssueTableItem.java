package com.crashlytics.swing.issues;

import com.crashlytics.api.Issue;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Font;
import java.awt.Graphics;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * The base class for rows in the {@link IssueSelectionTable}.
 * 
 */
public abstract class IssueTableItem implements Comparable<IssueTableItem> {

  public static final ImageIcon IMG_ROW_HEADER_BG =
      Resources.createIcon("resources"
          + "/Backgrounds/background.issue-section.png");

  /**
   * The {@link Font} to use when displaying the subtitle of an issue. This
   * text is {@link Font#PLAIN} with a size of 10.
   */
  protected static final Font FONT_ISSUE_SUBTITLE =
      UiUtils.createSystemFont(10, Font.PLAIN);

  protected static final Font FONT_ISSUE_TITLE =
      UiUtils.createSystemFont(11, Font.PLAIN);

  /**
   * Creates {@link IssueTableItem}s for the given group of issues. The given
   * collection of items must be formatted as a {@link SortedMap} where the key
   * of the mapping is a {@link Build} and the value is a {@link List} of
   * {@link Issue}s for that build. For builds with no issues of the given
   * event type, a {@link IssueTableEmptyElement} is added for the build.
   * 
   * @param issuesByBuild the ordered set of builds and their issues.
   * @param eventType only the issues for the given {@link Issue.EventType} are
   *            used to create rows.
   * @param listener the listener notified when an issue item is selected.
   * @return an ordered list of rows representing the given issue groups.
   */
  public static List<IssueTableItem> createRows(
      SortedMap<Build, List<Issue>> issuesByBuild,
      com.crashlytics.api.Issue.EventType eventType,
      IssueTableIssue.IssueTableIssueListener listener) {

    // Rows are appended in the map's key order, so the build order comes from the SortedMap's
    // comparator.
    List<IssueTableItem> rows = new LinkedList<IssueTableItem>();
    for (Map.Entry<Build, List<Issue>> itemsByHead : issuesByBuild
        .entrySet()) {

      Build build = itemsByHead.getKey();
      List<Issue> issuesForBuild = itemsByHead.getValue();

      // Determine the number of issues for this build event type.
      int count = 0;
      for (Issue item : issuesForBuild) {
        // The event type is the receiver of equals, so it must not be null, while a null event
        // type on an issue simply fails to match.
        if (eventType.equals(item.getEventType())) {
          count++;
        }
      }
      // The header is always added, even with a count of zero, so every build in the map produces
      // a group.
      rows.add(new IssueTableHeader(build.getName(), count));

      // Add the issues for these groups.
      for (Issue item : issuesForBuild) {
        if (eventType.equals(item.getEventType())) {
          rows.add(new IssueTableIssue(item, listener));
        }
      }

      // An empty group gets one placeholder row after its header, so the header is never the last
      // row of its group.
      if (count == 0) {
        // Nothing of this event type, so let users know they
        // are unaffected, instead of presenting an empty group.
        rows.add(new IssueTableEmptyElement(build.getName()));
      }
    }

    return rows;
  }

  /**
   * Gets the version of this {@link IssueTableItem}. This is used to order the
   * item relative to other items.
   * 
   * @return an integer placing this item relative to the other items. Items
   *         with larger values will be placed earlier.
   */
  public abstract int getVersion();

  /**
   * Gets the impact level of the issue.
   * 
   * @return an integer placing this item relative to other items of the same
   *         version. Items with larger values will be placed earlier.
   */
  public abstract int getImpactLevel();

  /**
   * Prepare the content of the row.
   * 
   * @param rowPanel the panel to configure with the content for the row.
   */
  public abstract void configureRow(JPanel rowPanel);

  /**
   * Paints the row.
   * 
   * @param graphics the {@link Graphics} object to paint the row with.
   */
  public abstract void paintRow(Graphics graphics);

  /**
   * Called when the row is selected.
   */
  public abstract void onSelected();

  /**
   * Gets the height of this row.
   * 
   * @return the height of the row in pixels.
   */
  public abstract int getRowHeight();

  /**
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(IssueTableItem incoming) {
    // Larger versions first, then larger impact levels. Subtracting can overflow for extreme
    // values. Headers and empty rows use MAX_VALUE, so they always lead their version, while
    // impact levels are small.
    int result = incoming.getVersion() - getVersion();
    if (result != 0) {
      return result;
    }
    return incoming.getImpactLevel() - getImpactLevel();
  }
}
