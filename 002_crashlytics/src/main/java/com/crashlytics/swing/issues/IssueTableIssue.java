package com.crashlytics.swing.issues;

import com.crashlytics.api.Issue;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.AppTable;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IssueTableIssue extends IssueTableItem {

  /**
   * The x position of the vertical grid line that separates the issue id column from the rest of
   * the row.
   */
  private static final int ROW_WIDTH =
      PluginProperties.isFabricEnabled() ? 48 : 50;

  /**
   * Titles and subtitles are clipped to the application background width rather than to the panel
   * width.
   */
  private static final int MAXIMUM_ROW_WIDTH =
      AppWindow.APP_BACKGROUND.getWidth();

  private static final ImageIcon IMG_ISSUE_IMPACT_0 =
      Resources
          .createIcon("resources/images/image.issue-impact-0.png");

  private static final ImageIcon IMG_ISSUE_IMPACT_1 =
      Resources
          .createIcon("resources/images/image.issue-impact-1.png");

  private static final ImageIcon IMG_ISSUE_IMPACT_2 =
      Resources
          .createIcon("resources/images/image.issue-impact-2.png");

  private static final ImageIcon IMG_ISSUE_IMPACT_3 =
      Resources
          .createIcon("resources/images/image.issue-impact-3.png");

  private static final ImageIcon IMG_ISSUE_IMPACT_4 =
      Resources
          .createIcon("resources/images/image.issue-impact-4.png");

  private static final ImageIcon IMG_ISSUE_IMPACT_5 =
      Resources
          .createIcon("resources/images/image.issue-impact-5.png");

  private final Issue _issue;

  /**
   * The container that receives notifications from this table item.
   */
  private final IssueTableIssueListener _listener;

  /**
   * Constructor.
   * 
   * @param issue the issue model this table element represents.
   * @param listener the {@link IssueTableIssueListener} that receives
   *            notifications from this table.
   */
  public IssueTableIssue(final Issue issue,
      final IssueTableIssueListener listener) {
    _issue = issue;
    _listener = listener;
  }

  public int getVersion() {
    return _issue.getVersion();
  }

  public int getImpactLevel() {
    return _issue.getImpactLevel();
  }

  public void paintRow(Graphics graphics) {
    graphics.setColor(UiConstants.APP_TABLE_GRID_COLOR);
    // Draws the column divider over the full height of the row.
    graphics.drawLine(ROW_WIDTH, 0, ROW_WIDTH, getRowHeight());
  }

  public int getRowHeight() {
    return AppTable.DEFAULT_ROW_HEIGHT;
  }

  public ImageIcon getImpactLevelImage() {
    // Only levels 0 to 5 have an image. Any other level returns null, which leaves the impact
    // label without an icon.
    switch (getImpactLevel()) {
      case 0:
        return IMG_ISSUE_IMPACT_0;
      case 1:
        return IMG_ISSUE_IMPACT_1;
      case 2:
        return IMG_ISSUE_IMPACT_2;
      case 3:
        return IMG_ISSUE_IMPACT_3;
      case 4:
        return IMG_ISSUE_IMPACT_4;
      case 5:
        return IMG_ISSUE_IMPACT_5;
      default:
        return null;
    }
  }

  public void configureRow(JPanel rowPanel) {
    // configure the issue id label
    JLabel issueId =
        new JLabel("#" + Integer.toString(_issue.getDisplayId()),
            JLabel.CENTER);
    issueId.setFont(IssueTableIssue.FONT_ISSUE_TITLE);

    // With Fabric enabled, the issue id has no left padding.
    int issueIdPadding = PluginProperties.isFabricEnabled() ? 0 : 4;
    // Issue id labels are placed at absolute positions, so every child needs a location and a size
    // set by hand.
    issueId.setLocation(issueIdPadding, 16);

    // Fixed width of 46 keeps the ids centred in the column to the left of the ROW_WIDTH divider.
    issueId.setSize(new Dimension(46, issueId.getPreferredSize().height));
    issueId.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    rowPanel.add(issueId);

    // configure the issue impact icon
    JLabel impact = new JLabel(getImpactLevelImage(), JLabel.CENTER);
    impact.setLocation(64, 20);
    impact.setSize(impact.getPreferredSize());
    rowPanel.add(impact);

    // configure the issue title
    JLabel issueTitle = new JLabel(_issue.getTitle());
    issueTitle.setFont(IssueTableIssue.FONT_ISSUE_TITLE);
    issueTitle.setLocation(86, 10);
    // The width runs from the title's x to the maximum row width, e.g. a background 600 wide
    // leaves 514 for the title.
    int maxWidth = MAXIMUM_ROW_WIDTH - issueTitle.getX();
    issueTitle.setSize(new Dimension(maxWidth, issueTitle
        .getPreferredSize().height));
    issueTitle.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    rowPanel.add(issueTitle);

    // configure the issue subtitle
    JLabel issueSubtitle = new JLabel(_issue.getShortSubtitle());
    issueSubtitle.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    issueSubtitle.setFont(IssueTableIssue.FONT_ISSUE_SUBTITLE);
    // The subtitle is aligned under the title and shares its width limit.
    issueSubtitle.setLocation(issueTitle.getX(), 26);
    issueSubtitle.setSize(new Dimension(maxWidth,
        issueSubtitle.getPreferredSize().height));
    rowPanel.add(issueSubtitle);
  }

  public void onSelected() {
    // Selection is handed to the listener, which must not be null for rows that can be selected.
    _listener.issueSelected(_issue);
  }

  /**
   * A listener that is notified when the {@link IssueTableIssue} is selected.
   */
  public static interface IssueTableIssueListener {
    /**
     * Directs the listener to navigate to its issue view with the given
     * {@link Issue}.
     * 
     * @param issue the selected {@link Issue}.
     */
    void issueSelected(Issue issue);
  }
}
