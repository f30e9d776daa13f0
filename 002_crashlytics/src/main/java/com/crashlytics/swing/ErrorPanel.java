/*
 * A non-opaque panel that paints a rounded box behind a single label holding the error text. The
 * container passed in decides whether the panel shows. A click while the container reports the
 * panel visible asks the container to toggle, which hides it. setText passes the message through
 * UiUtils.toHtml with left alignment, and null clears the label.
 */
package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The rounded error message that an {@link ErrorPanelContainer} slides up over its content. A click
 * on it slides it away again.
 */
public class ErrorPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The corner arc diameter, in pixels.
     */
    private static final int ARC = 12;

    private final JLabel _label = new JLabel();

    public ErrorPanel(final ErrorPanelContainer container) {
        super(new BorderLayout());
        // Not opaque, so the content behind shows outside the rounded corners.
        setOpaque(false);
        // The bottom padding covers the 6 pixels the container keeps below its edge.
        setBorder(BorderFactory.createEmptyBorder(8, 10, 14, 10));
        _label.setFont(UiConstants.ERROR_TEXT_AREA_FONT);
        _label.setForeground(UiConstants.ERROR_TEXT_COLOR);
        add(_label, BorderLayout.CENTER);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks while the panel is hidden do nothing, so a click can only hide the panel
                // and never show it.
                if (container.isErrorPanelVisible()) {
                    container.toggleErrorPanelVisible();
                }
            }
        });
    }

    public void setText(String text) {
        _label.setText(text == null ? null : UiUtils.toHtml(text, UiConstants.ALIGN_LEFT));
        // Revalidates because new text can change the preferred size, and repaints in case the
        // size stays the same.
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(UiConstants.ERROR_BACKGROUND_COLOR);
        // Using width - 1 and height - 1 keeps the outline inside the panel's bounds.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        g2.setColor(UiConstants.ERROR_BORDER_COLOR);
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        g2.dispose();
    }
}
