/*
 * A Swing border that strokes a rounded rectangle around a component in one of two styles, chosen
 * by the PluginProperties flag on every paint: a single stroke of the given thickness, or a wide
 * translucent stroke under a thin solid one. The translucent colour is derived once from the given
 * colour.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A border that draws rounded corners of a specified radius and line thickness.
 */
public class RoundedCornerBorder extends AbstractBorder {
    private final Color _color;
    private final float _thickness;
    private final int _cornerRadius;
    private final Color _softerColor;

    public RoundedCornerBorder(Color color, int cornerRadius, float thickness) {
        _color = color;
        // Same RGB as the given colour with alpha 144 out of 255, used for the wide under-stroke.
        _softerColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 144);
        _cornerRadius = cornerRadius;
        _thickness = thickness;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        final Graphics2D g2 = (Graphics2D) g.create();
        
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        if (PluginProperties.isFabricEnabled()) {
            // Shrinking width and height by the thickness pulls the right and bottom edges in, so
            // the stroke, centred on the path, is clipped less there.
            final RoundRectangle2D border = new RoundRectangle2D.Float(x,
                y, width - _thickness, height - _thickness, _cornerRadius,
                _cornerRadius);
            g2.setColor(_color);
            g2.setStroke(new BasicStroke(_thickness));
            g2.draw(border);

        } else {
            // Inset border: a wide softer stroke under a thin solid one.
            final RoundRectangle2D border = new RoundRectangle2D.Float(x + 2, y + 2, width - 4, height - 4,
                    _cornerRadius, _cornerRadius);
            
            // Both strokes follow the same path, inset two pixels on each side; the thick softer
            // one goes first so the 1.5-pixel solid line sits on top.
            g2.setColor(_softerColor);
            g2.setStroke(new BasicStroke(_thickness));
            g2.draw(border);
    
            g2.setColor(_color);
            g2.setStroke(new BasicStroke(1.5f));
            g2.draw(border);
        }
        
        g2.dispose();
    }
}
