/*
 * Redraws the top ribbon strip during a transition in which only one of the two pages has the
 * small-ribbon configuration.
 */
package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.CachedBufferPageAnimator;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

import java.awt.Graphics2D;

public class RibbonClipAuxiliaryTransformer extends CachedBufferPageAnimator.AuxiliaryTransformer {
    /**
     * This is the fraction after which the strip is no longer redrawn.
     */
    private final double _threshold;
    
    public RibbonClipAuxiliaryTransformer(double threshold) {
        _threshold = threshold;
    }
    
    @Override
    public void transformImage(final CachedBufferPageAnimator owner, final Graphics2D g, int width, int height, double fraction) {
        final boolean nextHasBanner = owner.getNextPage().hasConfiguration(AppPage.PageConfig.SMALL_RIBBON);
        final boolean prevHasBanner = owner.getPreviousPage().hasConfiguration(AppPage.PageConfig.SMALL_RIBBON);
        
        // if both or neither have a banner, we don't need to do anything
        if (prevHasBanner == nextHasBanner) {
            return;
        }
        
        // check if our threshold is passed
        if (fraction > _threshold) {
            return;
        }
        
        // otherwise, draw the appropriate banner
        g.clearRect(0, 0, width, 14);
        g.drawImage(AppWindow.APP_TIP, owner.getAppWindow().getTipXOffset(), 0, owner.getAppWindow().getDialog());
    }
}
