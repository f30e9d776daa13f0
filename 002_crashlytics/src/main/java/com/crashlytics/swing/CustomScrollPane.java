/*
 * A JScrollPane that takes the bounds of the view it wraps, drops its borders and background, and
 * gives both scroll bars a thin UI. ThinScrollBarUi removes the arrow buttons by making them
 * zero-sized, fills the track with one colour, and draws the thumb as a translucent white rounded
 * bar.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A borderless, see-through scroll pane with a thin rounded scroll bar for the dark pages.
 */
public class CustomScrollPane extends JScrollPane {
    private static final long serialVersionUID = 1L;

    private static final int SCROLL_BAR_WIDTH = 8;
    /**
     * White with alpha 90, so whatever lies behind shows through the thumb.
     */
    private static final Color THUMB_COLOR = UiUtils.alphaColor(Color.WHITE, 90);

    public CustomScrollPane(Component view) {
        super(view);
        // takes the place the page gave the view (the pages lay out by hand)
        setBounds(view.getBounds());
        setBorder(BorderFactory.createEmptyBorder());
        setViewportBorder(null);
        // Both the pane and its viewport are made non-opaque, so neither paints a background over
        // what lies behind.
        setOpaque(false);
        getViewport().setOpaque(false);
        getVerticalScrollBar().setUI(new ThinScrollBarUi());
        getVerticalScrollBar().setOpaque(false);
        // Only the width counts for the vertical bar; the cross size, 0 here, is set by the scroll
        // pane's layout.
        getVerticalScrollBar().setPreferredSize(new Dimension(SCROLL_BAR_WIDTH, 0));
        // Each scroll unit moves 16 pixels instead of the default.
        getVerticalScrollBar().setUnitIncrement(16);
        getHorizontalScrollBar().setUI(new ThinScrollBarUi());
        getHorizontalScrollBar().setOpaque(false);
        getHorizontalScrollBar().setPreferredSize(new Dimension(0, SCROLL_BAR_WIDTH));
    }

    private static class ThinScrollBarUi extends BasicScrollBarUI {

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return createZeroButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return createZeroButton();
        }

        /**
         * All three sizes are zero, so layouts give the buttons no room and the track takes the
         * whole length of the bar.
         */
        private static JButton createZeroButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setMinimumSize(new Dimension(0, 0));
            button.setMaximumSize(new Dimension(0, 0));
            return button;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
            g.setColor(UiConstants.SCROLL_TRACK_COLOR);
            g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
            // Nothing is drawn for an empty thumb or a disabled bar.
            if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(THUMB_COLOR);
            // Inset by one pixel on each side: an 8-pixel-wide thumb is drawn 6 wide with arc 6,
            // which makes its ends half-round.
            g2.fillRoundRect(thumbBounds.x + 1, thumbBounds.y + 1, thumbBounds.width - 2,
                    thumbBounds.height - 2, SCROLL_BAR_WIDTH - 2, SCROLL_BAR_WIDTH - 2);
            g2.dispose();
        }
    }
}
