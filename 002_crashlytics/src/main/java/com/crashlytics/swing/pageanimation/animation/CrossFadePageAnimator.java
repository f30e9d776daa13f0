package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.CachedBufferPageAnimator;
import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * CrossFadePageAnimator <br/>
 * 
 * This class implements the a simple cross-fade page animator,
 * which simply fades one page out, while another fades in.<br/>
 * 
 * @see com.crashlytics.swing.pageanimation.PageAnimator
 * 
 */
public class CrossFadePageAnimator extends CachedBufferPageAnimator {
    /**
     * Creates a new CrossFadePageAnimator animator.<br/>
     * 
     * @param callback the callback to execute once the transition has completed.
     */
    public CrossFadePageAnimator(PageAnimationCompleteCallback callback) {
        super(callback, false, true);
    }
    
    @Override
    protected void getTransformedImage(final IdenticalPair<BufferedImage> captures, BufferedImage buffer, 
            final Graphics2D bufferGraphics, int width, int height, final double fraction) {
        // The first page is drawn fully opaque so the buffer is covered before blending; otherwise
        // leftovers from the previous frame would show through.
        bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        bufferGraphics.drawImage(captures.fst, 0, 0, null);
        // The second page's alpha follows the fraction, so at 0 only the first page shows and at 1
        // the second page fully covers it.
        bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) fraction));
        bufferGraphics.drawImage(captures.snd, 0, 0, null);
    }
}
