/*
 * Replaces the determinate painting of a progress bar with a rounded track and a gradient fill
 * whose length comes from getAmountFull. Everything is drawn inside the bar's insets on a copied
 * Graphics. The arcs equal the inner height, so both ends are fully round.
 */
package com.crashlytics.swing;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A rounded bar with a top-to-bottom gradient and a glow along its track.
 */
public class CustomProgressBarUi extends SimpleProgressBarUi {

    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        Insets insets = progressBar.getInsets();
        int x = insets.left;
        int y = insets.top;
        int width = progressBar.getWidth() - insets.left - insets.right;
        int height = progressBar.getHeight() - insets.top - insets.bottom;
        // The pixel length of the finished part, measured within the inner width and height.
        int filled = getAmountFull(insets, width, height);

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The track: a faint glow with a slightly stronger outline.
        g2.setColor(UiConstants.PROGRESS_BAR_TRANSPARENT_GLOW_COLOR);
        g2.fillRoundRect(x, y, width - 1, height - 1, height, height);
        g2.setColor(UiConstants.PROGRESS_BAR_OPAQUE_GLOW_COLOR);
        g2.drawRoundRect(x, y, width - 1, height - 1, height, height);
        // At zero nothing is filled, so an empty bar shows only the track.
        if (filled > 0) {
            // Both gradient points share x = 0, so the colour changes only from top to bottom
            // across the bar's inner height.
            g2.setPaint(new GradientPaint(0, y, UiConstants.PROGRESS_BAR_TOP_COLOR, 0, y + height,
                    UiConstants.PROGRESS_BAR_BOTTOM_COLOR));
            g2.fillRoundRect(x, y, filled, height - 1, height, height);
        }
        g2.dispose();
    }
}
