package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.CachedBufferPageAnimator;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * SlidePageAnimator <br/>
 * 
 * This class implements the a simple push-out transition animator.<br/>
 * 
 * @see com.crashlytics.swing.pageanimation.PageAnimator
 * 
 */
public class SlidePageAnimator extends CachedBufferPageAnimator {
    /**
     * Creates a new SlidePageAnimator cached-buffer animator.<br/>
     * 
     * @param callback the callback to execute once the transition has completed.
     * @param childrenOnly if <code>true</code> transition will only use child components of the {@link PageAnimator}.
     *                      If <code>false</code> transition will use all the components on the page.
     */
    public SlidePageAnimator(PageAnimationCompleteCallback callback, boolean childrenOnly) {
        super(callback, childrenOnly);
    }
    
    @Override
    protected void getTransformedImage(IdenticalPair<BufferedImage> captures, BufferedImage buffer, 
            final Graphics2D bufferGraphics, int width, int height, final double fraction) {
        // The outgoing page moves left by fraction × width while the incoming page follows it. At
        // 0.25 on 400 pixels, the outgoing page sits at -100 and the incoming one at 300.
        bufferGraphics.drawImage(captures.fst, (int) -(fraction * width), 0, null);
        bufferGraphics.drawImage(captures.snd, (int) ((1 - fraction) * width), 0, null);
    }
}
