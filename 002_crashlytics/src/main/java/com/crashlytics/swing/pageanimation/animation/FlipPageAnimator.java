package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.CachedBufferPageAnimator;
import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.jdesktop.core.animation.timing.Animator;

/**
 * FlipPageAnimator <br/>
 * 
 * This class implements the a simple page flip animator.<br/>
 * 
 * @see com.crashlytics.swing.pageanimation.PageAnimator
 * 
 */
public class FlipPageAnimator extends CachedBufferPageAnimator {
    private AffineTransform  _transform = new AffineTransform();
    private AffineTransformOp _tOp;
    private float _tDepthAlpha;
    private int _tDepthOffset;
    private Paint _depthPaintLTR;
    private Paint _depthPaintRTL;
    private boolean _transformedImageShouldBeFirst = true;
    
    /**
     * Creates a new FlipPageAnimator animator.<br/>
     * 
     * @param callback the callback to execute once the transition has completed.
     */
    public FlipPageAnimator(PageAnimationCompleteCallback callback) {
        super(callback, false);
    }
    
    @Override
    protected void initializeTransition(int width, int height) {
        _depthPaintLTR = new GradientPaint(0, 0, new Color(0xFF000000, true), width, 0, Color.BLACK);
        _depthPaintRTL = new GradientPaint(0, 0, new Color(0xFF000000, true), width, 0, Color.BLACK);
    }
    
    protected int getTransitionDuration() {
        return 450;
    }
    
    @Override
    protected void getTransformedImage(final IdenticalPair<BufferedImage> captures, BufferedImage buffer, 
            final Graphics2D bufferGraphics, final int width, final int height, final double fraction) {
        // The first capture is flipped during the first half and the second during the rest, with
        // the swap at fraction 0.5.
        _transformedImageShouldBeFirst = fraction < 0.5;
        
        // so that we can reuse this object for the whole transition, we use 'setToIdentity()'
        _transform.setToIdentity();
        
        // calculate the transition fraction translation
        double translateFactor = 0.5 - Math.abs(0.5 - fraction);
        // translateFactor peaks at 0.5 mid-flip, so at width 400 the page shifts 200 pixels right
        // while scaleFactor falls to 0, leaving the page edge-on.
        double translate = translateFactor * width;
        _transform.translate(translate, 0);
        
        // calculate the transition fraction scale factor
        double scaleFactor = Math.abs(0.5 - fraction) * 2;
        _transform.scale(scaleFactor, 1);

        // calculate the transition fraction shearing
        double shearFactor = (-translateFactor / 4) * ((fraction < 0.5) ? 1 : -1);
        _transform.shear(0, shearFactor);
        
        // calculate the transition y offsetting based on the y tilt
        _transform.translate((shearFactor / 4) * height, (-shearFactor / 4) * height);

        // The shadow alpha peaks at 1.0 at mid-flip and is 0 at both ends of the transition.
        _tDepthAlpha = (float) translateFactor * 2;
        // The offset is the negative shift in the first half and the positive shift in the second.
        // The fill width, width - 2 * offset, depends on that sign.
        _tDepthOffset = (int) (_transformedImageShouldBeFirst ? -translate : translate);

        // A new op is built every frame because the transform changes with each fraction.
        _tOp = new AffineTransformOp(_transform, null);

        /*
         * filter the image onto the double buffer page
         */
        _tOp.filter(_transformedImageShouldBeFirst ? captures.fst : captures.snd, buffer);
        
        // add shadows, because its how we roll
        bufferGraphics.setPaint(_transformedImageShouldBeFirst ? _depthPaintLTR : _depthPaintRTL);
        // SRC_ATOP keeps the shadow on pixels the filtered page has already drawn.
        bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, _tDepthAlpha));
        bufferGraphics.fillRect(_tDepthOffset, 0, width - 2 * _tDepthOffset, height);
    }
    
    
    @Override
    public void end(Animator source) {
        super.end(source);
        _tOp = null;
        // Resets to the first-half state so the next transition starts with the first capture.
        _transformedImageShouldBeFirst = true;
    }
}
