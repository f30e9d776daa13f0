package com.crashlytics.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * The outline of a list row on the dark pages: a faint light line on top and a dark line at the
 * bottom, so stacked rows look cut into the background.
 */
public class RowBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;

    private static final Color TOP_COLOR = new Color(255, 255, 255, 20);
    private static final Color BOTTOM_COLOR = new Color(0, 0, 0, 140);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(TOP_COLOR);
        // The top line fills the one-pixel top inset.
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(BOTTOM_COLOR);
        // The bottom line fills the one-pixel bottom inset, so stacked rows show a light line just
        // below the dark one.
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // These insets match the painted lines, so row content never covers them.
        return new Insets(1, 0, 1, 0);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(1, 0, 1, 0);
        return insets;
    }
}
