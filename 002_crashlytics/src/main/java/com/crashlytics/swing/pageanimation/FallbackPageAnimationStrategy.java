/*
 * Maps the same five animation types with fewer effects. FLIP is served by a cross-fade, slide and
 * peel are built with their boolean argument false, and peel gets no extra transformer.
 * PageAnimationStrategyFactory picks this set when transparency is not supported.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.PageAnimator.Type;
import com.crashlytics.swing.pageanimation.animation.CrossFadePageAnimator;
import com.crashlytics.swing.pageanimation.animation.PeelPageAnimator;
import com.crashlytics.swing.pageanimation.animation.ShakeAnimator;
import com.crashlytics.swing.pageanimation.animation.SlidePageAnimator;

/**
 * A strategy for page animations which use less effects than the default strategy.
 * 
 */
class FallbackPageAnimationStrategy extends PageAnimationStrategy {

    @Override
    protected void retrieveSupportedAnimations(final AnimatorHashMap animations) {
        animations.put(Type.SLIDE, new SlidePageAnimator(this, false));
        animations.put(Type.CROSS_FADE, new CrossFadePageAnimator(this));
        animations.put(Type.FLIP, new CrossFadePageAnimator(this));
        animations.put(Type.SHAKE, new ShakeAnimator(this));
        animations.put(Type.PEEL, new PeelPageAnimator(this, false));
    }

}
