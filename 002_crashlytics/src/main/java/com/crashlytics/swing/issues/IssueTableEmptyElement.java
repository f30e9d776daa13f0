package com.crashlytics.swing.issues;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.AppTable;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Represents the element that is displayed for a build that has no issues of
 * the displayed event type.
 * 
 */
public class IssueTableEmptyElement extends IssueTableItem {
    /**
     * The version of the build this element represents.
     */
    private final int _version;

    /**
     * Constructor.
     * 
     * @param build
     *            the string representation of the name and version. The version
     *            id of the build is encoded in this string in parentheses ().
     *            If no version id can be determined, version zero is assumed.
     */
    public IssueTableEmptyElement(final String build) {
        // Takes the text between the last '(' and the last ')', so "1.2 (42)" gives 42. A build
        // with no '(' gives version zero. A '(' with no ')' after it makes substring throw.
        String versionString = (build.lastIndexOf('(') > -1) ? build
            .substring(build.lastIndexOf('(') + 1, build.lastIndexOf(')'))
            : "0";
        // A non-numeric value inside the parentheses throws NumberFormatException here.
        _version = Integer.parseInt(versionString);
    }

    @Override
    public void paintRow(final Graphics g) {
        // Empty
    }

    @Override
    public int getRowHeight() {
        return AppTable.DEFAULT_ROW_HEIGHT;
    }

    @Override
    public int getVersion() {
        return _version;
    }

    @Override
    public int getImpactLevel() {
        // Highest impact, so within its version this row sorts with the header rather than below
        // issue rows, which all have lower levels.
        return Integer.MAX_VALUE;
    }

    @Override
    public void configureRow(final JPanel rowPanel) {
        // Reuses the header look so the "no issues" row reads as part of its build group.
        JLabel header = new JLabel(IMG_ROW_HEADER_BG, JLabel.CENTER);
        header.setVerticalTextPosition(SwingConstants.CENTER);
        header.setHorizontalTextPosition(SwingConstants.CENTER);
        header.setFont(FONT_ISSUE_TITLE);
        header.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        header.setText(TextResource.IssuesPage_issueTableNoIssue);
        header.setSize(header.getPreferredSize());
        header.setLocation(0, 0);
        rowPanel.add(header);
    }

    @Override
    public void onSelected() {
        // EMPTY
    }
}
