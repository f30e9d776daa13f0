/*
 * Paints a square check-box icon in a single colour, with its look taken from the selected state
 * of the button it is drawn on. Any component that is not an AbstractButton is drawn unselected.
 * Width and height both equal the size given at construction.
 */
package com.crashlytics.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * A square check box drawn in one colour: an outlined box, filled with a white tick when the button
 * it paints for is selected.
 */
public class ColoredCheckBoxIcon implements Icon {

    private final int _size;
    private final Color _color;

    public ColoredCheckBoxIcon(int size, Color color) {
        _size = size;
        _color = color;
    }

    public static ColoredCheckBoxIcon createTwitterCheckBoxIcon(int size) {
        return new ColoredCheckBoxIcon(size, UiConstants.TWITTER_COLOR_DARK);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        final boolean selected = c instanceof AbstractButton && ((AbstractButton) c).isSelected();
        // Draws on a copy of the Graphics, disposed at the end, so the hint, colour and stroke set
        // here do not carry over to the caller.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The corner arc is a quarter of the size, for example 4 for a 16-pixel icon.
        final int arc = _size / 4;
        if (selected) {
            g2.setColor(_color);
            // Using size - 1 keeps the right and bottom edges inside the icon's area.
            g2.fillRoundRect(x, y, _size - 1, _size - 1, arc, arc);
            g2.setColor(Color.WHITE);
            // The stroke is at least 2 pixels wide and grows for icons larger than 16 pixels.
            g2.setStroke(new BasicStroke(Math.max(2f, _size / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The tick is two lines. For size 24 it runs (6,12) to (10,17) to (18,7), relative to
            // x and y.
            g2.drawLine(x + _size / 4, y + _size / 2, x + _size * 5 / 12, y + _size * 17 / 24);
            g2.drawLine(x + _size * 5 / 12, y + _size * 17 / 24, x + _size * 3 / 4, y + _size * 3 / 10);
        } else {
            // Unselected: a white fill with an outline in the colour.
            g2.setColor(Color.WHITE);
            g2.fillRoundRect(x, y, _size - 1, _size - 1, arc, arc);
            g2.setColor(_color);
            g2.drawRoundRect(x, y, _size - 1, _size - 1, arc, arc);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return _size;
    }

    @Override
    public int getIconHeight() {
        return _size;
    }
}
