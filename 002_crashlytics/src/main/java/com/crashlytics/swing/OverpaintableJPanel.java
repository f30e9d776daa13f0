package com.crashlytics.swing;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Swing panel that can have its painting routine overridden.
 *
 */
public class OverpaintableJPanel extends JPanel
{
    private static final long serialVersionUID = -8995784498859272959L;

    /**
     * When non-null, this image is painted in place of the children; it is package-visible and has
     * no synchronization.
     */
    BufferedImage _override = null;

    /**
     * Creates a JPanel with the specified layout manager.
     */
    public OverpaintableJPanel(LayoutManager layoutManager)
    {
        super(layoutManager);
    }

    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g)
    {
        if (_override != null)
        {
            // The image is drawn at its own size from the origin; any panel area outside it is not
            // painted.
            g.drawImage(_override, 0, 0, this);
        }
        else
        {
            super.paint(g);
        }
    }

    /**
     * Updates the overridden image to display on next repaint.
     *
     * @param override Image to paint instead of the panel's contents, or {@code null} to paint the panel normally.
     */
    public void updateImageOverrideAndRepaint(final BufferedImage override)
    {
        _override = override;
        repaint();
    }

    /**
     * Clears the image override, will cause normal panel painting to follow on the next repaint.
     */
    public void clearImageOverride()
    {
        // Calling this triggers a repaint, so the real children are shown again right away.
        updateImageOverrideAndRepaint(null);
    }
}
