/*
 * Builds the header row for one tester's release entry. A direction arrow, a Gravatar picture, and
 * the name and email sit on the left, and the display status with its last change date and time
 * sits on the right. The arrow is swapped in place between a collapsed and an expanded icon, and
 * only the status text can be refreshed after construction, from a newer entry.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseEntry;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class ReleaseEntryPanel extends JPanel
{
	public static final BufferedImage EXPANDED_ARROW = Resources.createImage("resources/controls/control.arrow.south.png");
	public static final BufferedImage COLLAPSED_ARROW = Resources.createImage("resources/controls/control.arrow.east.png");

	/**
	 * Both arrow labels are made up front so setExpanded only swaps which one sits at child index
	 * 0.
	 */
	private final JLabel _expandedArrowLabel = new JLabel(new ImageIcon(EXPANDED_ARROW));
	private final JLabel _collapsedArrowLabel = new JLabel(new ImageIcon(COLLAPSED_ARROW));

	private static final Font PRIMARY_FONT = UiUtils.createSystemFont(12, Font.PLAIN);
	private static final Font SECONDARY_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
	private static final int IMAGE_SIZE = 24;
	private static final int BORDER_PADDING = 5;

	private static final String UNKNOWN_STATUS = "Unknown";
	/**
	 * Maps server status keys to display text; two different keys both show Email Opened, and any
	 * key not listed falls back to Unknown.
	 */
	private static final Map<String,String> STATUS_DISPLAY_LOOKUP = Collections.unmodifiableMap(new HashMap<String,String>() {{
		put("disabled", "Access Revoked");
		put("new", "New");
		put("invited", "Invited");
		put("opened_invite", "Email Opened");
		put("accepted", "Accepted");
		put("notified", "Notified");
		put("opened_release", "Email Opened");
		put("installed", "Installed");
		put("launched", "Launched");
	}});

	private boolean _expanded = false;
	/**
	 * Assigned while buildStatusTimePanel runs during construction, and it is the only label
	 * setReleaseEntry changes.
	 */
	private JLabel _statusLabel;

	public ReleaseEntryPanel(ReleaseEntry releaseEntry)
	{
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING, BORDER_PADDING, BORDER_PADDING, BORDER_PADDING));

		// 36 pixels leaves room for the 24-pixel image plus the 6-pixel empty border on each side;
		// fixing the minimum, preferred and maximum sizes stops the box layout from stretching or
		// shrinking it.
		Dimension labelSize = new Dimension(36, 36);
		GravatarImageLabel gravatarLabel = new GravatarImageLabel(releaseEntry.email, IMAGE_SIZE);
		gravatarLabel.setBorder(new EmptyBorder(6,6,6,6));
		gravatarLabel.setPreferredSize(labelSize);
		gravatarLabel.setMaximumSize(labelSize);
		gravatarLabel.setMinimumSize(labelSize);

		add(_collapsedArrowLabel);
		add(gravatarLabel);
		add(buildNameEmailPanel(releaseEntry));
		// Glue takes up the spare width so the status panel is pushed to the right edge.
		add(Box.createHorizontalGlue());
		add(buildStatusTimePanel(releaseEntry));
	}

	public void setExpanded(boolean expanded)
	{
		if (_expanded != expanded) {
			_expanded = expanded;
			// The arrow was added first, so index 0 is the arrow label being replaced; the check
			// above skips all of this when the state does not change.
			remove(0);
			add((expanded ? _expandedArrowLabel : _collapsedArrowLabel), 0);
			revalidate();
			repaint();
		}
	}

	public boolean isExpanded() {
		return _expanded;
	}

	/**
	 * Only the status text is refreshed; the name, email, date and time keep the values from the
	 * constructor's entry.
	 */
	public void setReleaseEntry(ReleaseEntry entry) {
		_statusLabel.setText(getDisplayStatusFor(entry));
	}

	// --- Internal methods -------------------------------------------------------

	private JPanel buildNameEmailPanel(ReleaseEntry releaseEntry)
	{
		JPanel panel = new JPanel(new BorderLayout(0,0));
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(1,0,3,0));
		panel.add(createStyledLabel(releaseEntry.name, SwingConstants.LEFT, PRIMARY_FONT, UiConstants.COLOR_TEXT_PRIMARY), BorderLayout.CENTER);
		panel.add(createStyledLabel(releaseEntry.email, SwingConstants.LEFT, SECONDARY_FONT, UiConstants.COLOR_TEXT_SECONDARY), BorderLayout.SOUTH);
		return panel;
	}

	private JPanel buildStatusTimePanel(ReleaseEntry releaseEntry)
	{
		// Date and time both come from the same modification timestamp, each formatted in the
		// short locale style and joined with one space.
		String dateString = DATE_FORMAT.format(releaseEntry.overallStatusModifiedAt);
		String timeString = TIME_FORMAT.format(releaseEntry.overallStatusModifiedAt);
		String dateTimeString = dateString +" "+ timeString;

		JPanel panel = new JPanel(new BorderLayout(0,0));
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(1,0,3,6));
		_statusLabel = createStyledLabel(getDisplayStatusFor(releaseEntry), SwingConstants.RIGHT, PRIMARY_FONT, UiConstants.COLOR_TEXT_PRIMARY);
		panel.add(_statusLabel, BorderLayout.CENTER);
		panel.add(createStyledLabel(dateTimeString, SwingConstants.RIGHT, SECONDARY_FONT, UiConstants.COLOR_TEXT_SECONDARY), BorderLayout.SOUTH);
		return panel;
	}

	private JLabel createStyledLabel(String text, int alignment, Font font, Color color)
	{
		JLabel label = new JLabel(text, alignment);
		label.setFont(font);
		label.setForeground(color);
		return label;
	}

	private String getDisplayStatusFor(ReleaseEntry releaseEntry)
	{
		// With access enabled the overall status is shown, so installed becomes Installed;
		// otherwise the access value is looked up, so an access of disabled shows Access Revoked.
		String statusKey = releaseEntry.isAccessEnabled() ? releaseEntry.overallStatus : releaseEntry.access;
		String displayStatus = STATUS_DISPLAY_LOOKUP.get(statusKey);
		if (displayStatus == null) displayStatus = UNKNOWN_STATUS;
		return displayStatus;
	}
}
