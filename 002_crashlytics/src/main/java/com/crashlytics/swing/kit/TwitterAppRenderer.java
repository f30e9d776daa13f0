/*
 * Renders each Twitter app row of a table as one reused panel with no layout manager. The app's
 * name, updated time, created time, active flag and icon go onto five labels placed left to right.
 * getTableCellRendererComponent sets the selection background and then delegates to getComponent.
 * getComponent reconfigures and repositions every label on each call, because the same panel and
 * labels serve all rows. Every styling overload ends in the six-argument configureLabel.
 * RenderableTwitterApp pairs an app with an icon that may not have loaded yet.
 */
package com.crashlytics.swing.kit;

import com.crashlytics.api.TwitterApp;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class TwitterAppRenderer implements TableCellRenderer {

    /**
     * Row value stored in the table model. TwitterAppSelectionPage first stores one with an absent
     * icon and later replaces it with one holding the loaded icon.
     */
    public static class RenderableTwitterApp {
        public final TwitterApp twitterApp;
        public final Optional<Icon> icon;

        public RenderableTwitterApp(TwitterApp twitterApp, Optional<Icon> icon) {
            this.twitterApp = twitterApp;
            this.icon = icon;
        }
    }

    private static final Font FONT_TITLE = UiConstants.FONT_TITLE;
    private static final Font FONT_DETAIL = UiConstants.FONT_DETAIL;

    private static final Color TEXT_SECONDARY = UiUtils.COLOR_TEXT_SECONDARY;

    /**
     * Horizontal gap in pixels between neighbouring labels.
     */
    private static final int MARGIN = 10;

    private final JLabel _nameLabel;
    private final JLabel _updatedAtLabel;
    private final JLabel _createdAtLabel;
    private final JLabel _isActiveLabel;
    private final JLabel _urlLabel;

    private final int _rowHeight;

    private int _rowWidth;
    /**
     * One panel shared by every row. Whatever the previous call left on it is overwritten in
     * getComponent.
     */
    private JPanel _rowPanel;

    public TwitterAppRenderer(int rowWidth, int rowHeight) {
        _rowWidth = rowWidth;
        _rowHeight = rowHeight;

        _rowPanel = new JPanel();
        _nameLabel = new JLabel();
        _updatedAtLabel = new JLabel();
        _createdAtLabel = new JLabel();
        _isActiveLabel = new JLabel();
        _urlLabel = new JLabel();

        _rowPanel.add(_nameLabel);
        _rowPanel.add(_updatedAtLabel);
        _rowPanel.add(_createdAtLabel);
        _rowPanel.add(_isActiveLabel);
        _rowPanel.add(_urlLabel);
        // With a null layout, each label has to be given a location and size explicitly, which
        // getComponent does on every call.
        _rowPanel.setLayout(null);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {

        // Selected rows paint an opaque background in the table's selection color. Unselected rows
        // are non-opaque, so the table shows through.
        if (isSelected) {
            _rowPanel.setBackground(table.getSelectionBackground());
            _rowPanel.setOpaque(true);
        } else {
            _rowPanel.setBackground(UiUtils.COLOR_BACKGROUND);
            _rowPanel.setOpaque(false);
        }

        // A null value yields a null component. Any other value must be a RenderableTwitterApp,
        // otherwise the cast throws ClassCastException.
        return ((value != null) ? getComponent((RenderableTwitterApp) value,
                                               isSelected,
                                               hasFocus) : null);
    }

    private Component getComponent(RenderableTwitterApp twitterAppWithIcon,
                                   boolean isSelected,
                                   boolean hasFocus) {
        TwitterApp twitterApp = twitterAppWithIcon.twitterApp;

        // Reset on every call; the icon centering below reads the height back from this preferred
        // size.
        _rowPanel.setPreferredSize(new Dimension(_rowWidth, _rowHeight));

        configureEmphasizedLabel(_nameLabel, twitterApp.name);
        // The name starts at x=10, y=16 and is always given a width of 100 px, whatever its
        // length.
        _nameLabel.setLocation(10, 16);
        _nameLabel.setSize(new Dimension(100, _nameLabel.getPreferredSize().height));

        configureLabel(_updatedAtLabel, twitterApp.updatedAt);
        // Trace of the chain: the name ends at 110, so updatedAt starts at 120 with width 40.
        // createdAt starts at 170 with width 40, and isActive starts at 220 with width 20.
        positionAfter(_nameLabel, _updatedAtLabel, 40);

        configureLabel(_createdAtLabel, twitterApp.createdAt);
        positionAfter(_updatedAtLabel, _createdAtLabel, 40);

        configureLabel(_isActiveLabel, String.valueOf(twitterApp.isActive));
        positionAfter(_createdAtLabel, _isActiveLabel, 20);

        // center the icon vertically within the row
        int iconPosition = 0;
        // With a row height of 47 and a 31 px icon, y = (47 - 31) / 2 = 8. Without an icon, y
        // stays 0.
        if (twitterAppWithIcon.icon.isPresent()) {
            iconPosition =
                           ((int) _rowPanel.getPreferredSize().getHeight() - twitterAppWithIcon.icon
                                                                                                 .get()
                                                                                                 .getIconHeight()) / 2;
        }
        // The icon label gets empty text. While the icon is absent it also gets a null icon, so it
        // shows nothing.
        configureLabel(_urlLabel, twitterAppWithIcon.icon.orNull());
        // Continuing the trace, the icon label starts at 220 + 20 + 10 = 250 and is 50 px wide.
        _urlLabel.setLocation((int) (_isActiveLabel.getLocation().x
                                        + _isActiveLabel.getSize().getWidth() + MARGIN),
                              iconPosition);
        _urlLabel.setSize(new Dimension(50, _urlLabel.getPreferredSize().height));

        return _rowPanel;
    }

    /**
     * Places a label MARGIN pixels to the right of the previous one, at the shared y of 16, with
     * the given width and its own preferred height. The previous label must already have its
     * location and size from the current call.
     */
    private static void positionAfter(JLabel labelToPositionAfter,
                                      JLabel positionedLabel,
                                      int width) {
        positionedLabel.setLocation((int) (labelToPositionAfter.getLocation().x
                                                + labelToPositionAfter.getSize().getWidth()
                                                + MARGIN),
                                    16);
        positionedLabel.setSize(new Dimension(width, positionedLabel.getPreferredSize().height));
    }

    private static JLabel configureLabel(JLabel label, Icon icon) {
        return configureLabel(label,
                              "",
                              SwingConstants.LEFT,
                              FONT_DETAIL,
                              TEXT_SECONDARY,
                              icon);
    }

    private static JLabel configureLabel(JLabel label, String text) {
        return configureLabel(label,
                              text,
                              SwingConstants.LEFT,
                              FONT_DETAIL,
                              TEXT_SECONDARY,
                              null);
    }

    private static JLabel configureEmphasizedLabel(JLabel label, String text) {
        return configureLabel(label,
                              text,
                              SwingConstants.LEFT,
                              FONT_TITLE,
                              UiUtils.COLOR_TEXT_PRIMARY,
                              null);
    }

    /**
     * Text, icon, alignment, font and color are all overwritten, so no styling from an earlier row
     * survives in a shared label.
     */
    private static JLabel configureLabel(JLabel label,
                                         String text,
                                         int alignment,
                                         Font font,
                                         Color color,
                                         Icon icon) {
        label.setText(text);
        label.setIcon(icon);
        label.setHorizontalAlignment(alignment);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

}
