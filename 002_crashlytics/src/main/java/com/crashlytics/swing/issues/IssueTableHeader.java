package com.crashlytics.swing.issues;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A {@link IssueTableItem} that represents the name of a build and the number
 * of issues for that build. The number of issues must be passed to the item
 * during construction. Its impact level is the highest possible, so it sorts
 * above the issue rows of the same version.
 * 
 */
public class IssueTableHeader extends IssueTableItem {

	/**
	 * The height of the header row.
	 */
	private static final int HEADER_ROW_HEIGHT =
	    PluginProperties.isFabricEnabled() ? 36 : IssueTableHeader.IMG_ROW_HEADER_BG.getIconHeight();

	/**
	 * The version of the build this header represents.
	 */
	private final int _version;

	/**
	 * The displayed name of the build: the build string up to its first space.
	 */
	private final String _displayVersion;

	/**
	 * The number of issues that are represented by this header.
	 */
	private final int _issueCount;

	/**
	 * Constructor.
	 * 
     * @param build the string representation of the name and version. The
     *            version id of the build is encoded in this string in
     *            parentheses (). If no version id can be determined, version
     *            zero is assumed.
     * @param issueCount the number of issues that are represented by this
     *            header. This is used in the string that is displayed for the
     *            item.
	 */
	public IssueTableHeader(String build, int issueCount) {
		_issueCount = issueCount;

		// Only the text before the first space is shown, so "1.2 (42)" displays as "1.2". A build
		// with no space is shown whole.
		_displayVersion =
		    (build.indexOf(' ') > -1) ? build.substring(0, build.indexOf(' ')) : build;

		// Same parsing as the empty element: the last "(...)" gives the version, or zero when
		// there is no '('. Non-numeric text throws.
		String versionString =
      (build.lastIndexOf('(') > -1) ? build.substring(build.lastIndexOf('(') + 1,
          build.lastIndexOf(')')) : "0";
		_version = Integer.parseInt(versionString);
	}

	@Override
	public void paintRow(Graphics g) {
		// Nothing custom to paint.
	}

	/**
	 * @return the custom height of the header row.
	 */
	public int getRowHeight() {
		return HEADER_ROW_HEIGHT;
	}

	public int getVersion() {
		return _version;
	}

	public int getImpactLevel() {
		// Equal to the empty element's level, so their mutual order is left to the list order from
		// createRows.
		return Integer.MAX_VALUE; // Group headers always go first.
	}

	public void configureRow(JPanel rowPanel) {
		JLabel header = new JLabel(IMG_ROW_HEADER_BG, JLabel.CENTER);
		header.setVerticalTextPosition(SwingConstants.CENTER);
		header.setHorizontalTextPosition(SwingConstants.CENTER);
		header.setFont(FONT_ISSUE_TITLE);
		header.setForeground(UiConstants.COLOR_TEXT_PRIMARY);

		// Singular only for exactly one, e.g. "1.2 (1 issue)" versus "1.2 (0 issues)".
		String countStr =
      "(" + _issueCount + (_issueCount == 1 ? " issue)" : " issues)");
		header.setText(_displayVersion + " " + countStr);

		// Rows are laid out without a layout manager, so each label needs an explicit size and
		// location to be visible.
		header.setSize(header.getPreferredSize());
		header.setLocation(0, 0);

		if (PluginProperties.isFabricEnabled()) {
			// With Fabric enabled, use a solid background color at the fixed
			// header height.
			header.setOpaque(true);
			header.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
			// Fixes the height to HEADER_ROW_HEIGHT while keeping the text width, so the solid
			// background fills the whole header row.
			header.setPreferredSize(new Dimension(header.getPreferredSize().width, HEADER_ROW_HEIGHT));
			header.setSize(header.getPreferredSize());
		}

		rowPanel.add(header);
	}

	public void onSelected() {
		// EMPTY
	}
}
