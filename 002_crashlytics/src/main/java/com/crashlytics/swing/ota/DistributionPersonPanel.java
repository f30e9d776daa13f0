/*
 * Renders one tester as a horizontal row: a disclosure arrow, an avatar, a name/email column that
 * absorbs extra width, a gap, and a right-aligned status/timestamp column. The status text is
 * derived from the person's access, deletion and overall status through a fixed lookup table,
 * falling back to "Unknown". Once built, only two things change: setExpanded swaps the arrow in
 * child slot 0, and setPerson rewrites the status label. Deleted people are drawn in the disabled
 * text color throughout.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;
import com.crashlytics.swing.GravatarImageLabel;
import com.jidesoft.swing.JideBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for rendering a Person.
 */
public class DistributionPersonPanel extends JPanel {

    public static final ImageIcon EXPANDED_ARROW
            = Resources.createIcon("resources/controls/control.arrow.south.png");
    public static final ImageIcon COLLAPSED_ARROW
            = Resources.createIcon("resources/controls/control.arrow.east.png");

    /**
     * Both arrow labels are created once and swapped in and out, so toggling never builds new
     * components.
     */
    private final JLabel _expandedArrowLabel = new JLabel(EXPANDED_ARROW);
    private final JLabel _collapsedArrowLabel = new JLabel(COLLAPSED_ARROW);

    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

    private static final int GRAVATAR_SIZE = 24;
    private static final int BORDER_PADDING_X = 10;
    private static final int BORDER_PADDING_Y = 5;
    private static final String UNKNOWN_STATUS = "Unknown";
    /**
     * Keys are raw status strings and values are display text; "opened_invite" and
     * "opened_release" both map to "Email Opened". The double-brace initializer fills an anonymous
     * HashMap, which is then wrapped as read-only.
     */
    private static final Map<String, String> STATUS_DISPLAY_LOOKUP =
            Collections.unmodifiableMap(new HashMap<String, String>() {{
                put("disabled", "Access Revoked");
                put("inactive", "Deleted");
                put("new", "New");
                put("invited", "Invited");
                put("opened_invite", "Email Opened");
                put("accepted", "Accepted");
                put("notified", "Notified");
                put("opened_release", "Email Opened");
                put("installed", "Installed");
                put("launched", "Launched");
            }});

    /**
     * Starts false to match the collapsed arrow added first by the constructor.
     */
    private boolean _expanded = false;
    /**
     * Assigned by buildStatusTimePanel during construction, so setPerson works only after the
     * constructor has finished.
     */
    private JLabel _statusLabel;

    public DistributionPersonPanel(Person person) {
        setOpaque(false);
        setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0));
        // Bottom padding is 7 pixels, 2 more than the top.
        setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING_Y, BORDER_PADDING_X, BORDER_PADDING_Y + 2,
                BORDER_PADDING_X));
        // The arrow has to be child 0 because setExpanded removes and re-inserts at that index.
        add(_collapsedArrowLabel, JideBoxLayout.FIX);
        add(buildGravatarLabel(person.email, person.isDeleted()), JideBoxLayout.FIX);
        add(buildNameEmailPanel(person), JideBoxLayout.VARY);
        add(Box.createHorizontalStrut(BORDER_PADDING_X), JideBoxLayout.FIX);
        add(buildStatusTimePanel(person), JideBoxLayout.FIX);
    }

    public void setExpanded(boolean expanded) {
        // Returns early when the state is unchanged, so repeated calls do not churn the component
        // tree.
        if (_expanded != expanded) {
            _expanded = expanded;
            remove(0);
            add(expanded ? _expandedArrowLabel : _collapsedArrowLabel, 0);
            // revalidate is needed because a child was replaced; repaint redraws the new arrow.
            revalidate();
            repaint();
        }
    }

    public boolean isExpanded() {
        return _expanded;
    }

    /**
     * Only the status text is refreshed; name, email, avatar, colors and timestamp keep the values
     * from the constructor's person.
     */
    public void setPerson(Person person) {
        _statusLabel.setText(getDisplayStatusFor(person));
    }

    private GravatarImageLabel buildGravatarLabel(String email, boolean deleted) {
        // 36 is the 24-pixel avatar plus the 6-pixel empty border on each side.
        Dimension gravatarSize = new Dimension(36, 36);
        GravatarImageLabel gravatar = new GravatarImageLabel(email, GRAVATAR_SIZE, deleted);
        gravatar.setPreferredSize(gravatarSize);
        gravatar.setMaximumSize(gravatarSize);
        gravatar.setMinimumSize(gravatarSize);
        gravatar.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        return gravatar;
    }

    private JPanel buildNameEmailPanel(Person person) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));

        // Flexible spacers above and below the two fixed labels share the leftover height, so the
        // name and email stay vertically centered.
        panel.add(createSpacerPanel(), JideBoxLayout.FLEXIBLE);

        Color primaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED
                : UiConstants.COLOR_TEXT_PRIMARY;
        Color secondaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED
                : UiConstants.COLOR_TEXT_SECONDARY;

        panel.add(createStyledLabel(person.name, JLabel.LEFT,
                        UiConstants.DISTRIBUTION_PRIMARY_FONT, primaryTextColor),
                JideBoxLayout.FIX);
        panel.add(createStyledLabel(person.email, JLabel.LEFT,
                        UiConstants.DISTRIBUTION_SECONDARY_FONT, secondaryTextColor),
                JideBoxLayout.FIX);

        panel.add(createSpacerPanel(), JideBoxLayout.FLEXIBLE);

        return panel;
    }

    private JPanel buildStatusTimePanel(Person person) {
        // Both strings use the default locale's SHORT style and are joined with one space, giving
        // a date followed by a time.
        String dateString = DATE_FORMAT.format(person.overallStatusModifiedAt);
        String timeString = TIME_FORMAT.format(person.overallStatusModifiedAt);
        String dateTimeString = new StringBuilder()
                .append(dateString).append(" ")
                .append(timeString).toString();

        Color primaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED
                : UiConstants.COLOR_TEXT_PRIMARY;
        Color secondaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED
                : UiConstants.COLOR_TEXT_SECONDARY;

        // Kept in a field so setPerson can update the text later without rebuilding this column.
        _statusLabel = createStyledLabel(getDisplayStatusFor(person), JLabel.RIGHT,
                UiConstants.DISTRIBUTION_PRIMARY_FONT, primaryTextColor);

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
        {
            panel.add(createSpacerPanel(), JideBoxLayout.FLEXIBLE);
            panel.add(_statusLabel, JideBoxLayout.FIX);
            panel.add(createStyledLabel(
                    dateTimeString,
                    JLabel.RIGHT,
                    UiConstants.DISTRIBUTION_SECONDARY_FONT,
                    secondaryTextColor), JideBoxLayout.FIX);
            panel.add(createSpacerPanel(), JideBoxLayout.FLEXIBLE);
        }

        return panel;
    }

    private JLabel createStyledLabel(String text, int alignment, Font font, Color color) {
        JLabel label = new JLabel(text, alignment);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    /**
     * Key choice is ordered: access enabled uses overallStatus, otherwise deleted uses
     * deletionStatus, otherwise getAccess(). Example: access off, not deleted, getAccess()
     * returning "disabled" gives "Access Revoked".
     */
    private String getDisplayStatusFor(Person person) {
        String statusKey;
        if (person.isAccessEnabled()) {
            statusKey = person.overallStatus;
        } else if (person.isDeleted()) {
            statusKey = person.deletionStatus;
        } else {
            statusKey = person.getAccess();
        }

        String displayStatus = STATUS_DISPLAY_LOOKUP.get(statusKey);
        // A missing or null key has no mapping, so the method logs a warning and shows "Unknown".
        if (displayStatus == null) {
            DeveloperTools.logW("Unknown tester display status: " + statusKey, null);
            displayStatus = UNKNOWN_STATUS;
        }
        return displayStatus;
    }

    private JPanel createSpacerPanel() {
        // A null layout with no children makes an empty, transparent filler for the flexible
        // slots.
        JPanel spacer = new JPanel(null);
        spacer.setOpaque(false);
        return spacer;
    }

}
