package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A dimmed layer that takes every mouse event while it is visible, so nothing under it can be used.
 */
public class PreventInteractionsPane extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * This is black at alpha 80 out of 255, so the page shows through dimmed.
     */
    private static final Color DIM_COLOR = new Color(0, 0, 0, 80);

    public PreventInteractionsPane() {
        setOpaque(false);
        setVisible(false);
        // Because the pane has mouse listeners, Swing delivers mouse events to it instead of to
        // the components beneath.
        final MouseAdapter swallow = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                e.consume();
            }
        };
        // The same adapter is registered for motion and wheel events, so those stop here as well.
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
        addMouseWheelListener(swallow);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(DIM_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
