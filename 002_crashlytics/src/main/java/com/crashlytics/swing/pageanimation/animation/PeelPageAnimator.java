/*
 * Renders a page-peel transition into a cached buffer: the second page fills the buffer, and the
 * first page shows only inside a polygon that shrinks toward the top-left corner. A peel image,
 * scaled to the fraction, is laid along the polygon's edge until it has moved past the page.
 */
package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.CachedBufferPageAnimator;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.jdesktop.core.animation.timing.Interpolator;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

/**
 * PeelPageAnimator <br/>
 * 
 * This class implements the a 'wooshing' page transition animator.<br/>
 * 
 * @see com.crashlytics.swing.pageanimation.PageAnimator
 * 
 */
public class PeelPageAnimator extends CachedBufferPageAnimator {
    
    public static final BufferedImage PAGE_PEEL = Resources.createImage("resources/images/pagepeel.png");
    
    private final boolean _supportsTransparency;

    public PeelPageAnimator(final PageAnimationCompleteCallback callback, boolean supportsTransparency, AuxiliaryTransformer... auxiliaryTransformers) {
        super(callback, false, false, auxiliaryTransformers);
        _supportsTransparency = supportsTransparency;
    }
    
    protected int getTransitionDuration() {
        return 900;
    }
    
    @Override
    protected Interpolator getInterpolator() {
        // Speeds up over nearly the whole run and slows only in its last few percent.
        return new AccelerationInterpolator(0.94f, 0.059f);
    }
    
    @Override
    protected void getTransformedImage(final IdenticalPair<BufferedImage> captures, BufferedImage buffer, 
            final Graphics2D bufferGraphics, int width, int height, double fraction) {
        if (_supportsTransparency) {
            // When transparency is supported, a 48-pixel band at the bottom is left out of the
            // peel geometry.
            height -= 48;
        }
        fraction *= 1.2f;
        
        // The 1.2 scale lets the peel run past the page, and both branches give 1.4 at a scaled
        // fraction of 0.7. With width 400 and a scaled fraction of 0.3, pp_pos is 0.6, pp_w is 240
        // and pp_x is 160.
        double pp_pos = (fraction < 0.7f) ? (fraction * 2) : (fraction + 0.7f);
        
        int pp_w = (int) (width * Math.min(fraction * 2, 1.4f));
        int pp_h = (int) (height * Math.min(fraction * 2, 1.4f));
        
        int pp_x = (int) (width * (1 - pp_pos));
        int pp_y = (int) (height * (1 - pp_pos));
        
        Shape newClip;
        Shape oldClip = bufferGraphics.getClip();
        
        if (pp_pos <= 1) {
            int[] xPoints = { 0, width, width, pp_x, 0 }; 
            int[] yPoints = { 0, 0, pp_y, height - 3, height - 3 };
            newClip = new Polygon(xPoints, yPoints, 5);
        } else {
            // Once pp_pos is above 1, pp_x is negative, so this triangle has x at or below 0 and y
            // at or below 0, and the first page no longer shows.
            int[] xPoints = { 0, pp_x - pp_w, 0 }; 
            int[] yPoints = { 0, 0, pp_y - pp_h };
            newClip = new Polygon(xPoints, yPoints, 3);
        }
        bufferGraphics.drawImage(captures.snd, 0, 0, null);
        bufferGraphics.clip(newClip);
        bufferGraphics.drawImage(captures.fst, 0, 0, null);
        
        bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f));
        // The clip is restored first so the polygon does not cut the peel, and SRC_ATOP keeps the
        // peel on pixels already drawn.
        bufferGraphics.setClip(oldClip);
        bufferGraphics.drawImage(PAGE_PEEL, pp_x + 2, pp_y + 2, pp_w, pp_h, null);
        
        // Returns the shared graphics to plain SRC_OVER.
        bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }
}
