/*
 * Registers the full set of page animations: slide, cross-fade, flip, shake and peel. The peel
 * animator also receives a ribbon clip auxiliary transformer built with 0.8. The base constructor
 * has already registered NONE before this runs, so this method must not put NONE again.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.PageAnimator.Type;
import com.crashlytics.swing.pageanimation.animation.CrossFadePageAnimator;
import com.crashlytics.swing.pageanimation.animation.FlipPageAnimator;
import com.crashlytics.swing.pageanimation.animation.PeelPageAnimator;
import com.crashlytics.swing.pageanimation.animation.RibbonClipAuxiliaryTransformer;
import com.crashlytics.swing.pageanimation.animation.ShakeAnimator;
import com.crashlytics.swing.pageanimation.animation.SlidePageAnimator;

class DefaultPageAnimationStrategy extends PageAnimationStrategy {

    @Override
    protected void retrieveSupportedAnimations(final AnimatorHashMap animations) {
        animations.put(Type.SLIDE, new SlidePageAnimator(this, true));
        animations.put(Type.CROSS_FADE, new CrossFadePageAnimator(this));
        animations.put(Type.FLIP, new FlipPageAnimator(this));
        animations.put(Type.SHAKE, new ShakeAnimator(this));
        animations.put(Type.PEEL, new PeelPageAnimator(this, true, new RibbonClipAuxiliaryTransformer(.8)));
    }

}
