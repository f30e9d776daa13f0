/*
 * Replaces the basic look: installDefaults drops opacity and border, and paintDeterminate fills
 * only the done part of the inner area.
 */
package com.crashlytics.swing;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * A flat bar in the accent colour over a transparent track, without text.
 */
public class SimpleProgressBarUi extends BasicProgressBarUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        progressBar.setOpaque(false);
        progressBar.setBorderPainted(false);
        progressBar.setBorder(null);
    }

    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        Insets insets = progressBar.getInsets();
        int width = progressBar.getWidth() - insets.left - insets.right;
        int height = progressBar.getHeight() - insets.top - insets.bottom;
        // For a horizontal bar at 40 of 0 to 100 with an inner width of 200, this gives 80 pixels,
        // filled from the left inset.
        int filled = getAmountFull(insets, width, height);
        // No track and no string are drawn; indeterminate mode keeps the basic painting.
        g.setColor(UiConstants.PROGRESS_BAR_BOTTOM_COLOR);
        g.fillRect(insets.left, insets.top, filled, height);
    }
}
