/*
 * Paints three one-pixel translucent lines and reports insets that match them, one pixel on top
 * and two below, so the content is laid out clear of them.
 */
package com.crashlytics.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Makes a row stand out from the background: a light line on top and a two-line shadow below.
 */
public class ElevatedBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;

    /**
     * The alpha values let the row's background show through; the highlight is the faintest of the
     * three.
     */
    private static final Color HIGHLIGHT_COLOR = new Color(255, 255, 255, 40);
    private static final Color SHADOW_COLOR = new Color(0, 0, 0, 160);
    private static final Color SOFT_SHADOW_COLOR = new Color(0, 0, 0, 70);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(HIGHLIGHT_COLOR);
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(SHADOW_COLOR);
        // The strong shadow sits one pixel above the bottom edge and the soft one on it; with
        // height 30 they fall at y+28 and y+29.
        g.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
        g.setColor(SOFT_SHADOW_COLOR);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 0, 2, 0);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the given Insets instead of making a new one; keep the values equal to the other
        // overload and to the painted lines.
        insets.set(1, 0, 2, 0);
        return insets;
    }
}
