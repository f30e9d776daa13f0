/*
 * Shakes the dialog from side to side for a single page and restores the dialog to its starting
 * place when the animation ends. Two-page transitions are refused.
 */
package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.ide.app.AppPage;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * ShakeAnimator<br/>
 * 
 * This class implements a 'wrong password' page animator.<br/>
 * 
 * @see com.crashlytics.swing.pageanimation.PageAnimator
 * 
 */
public class ShakeAnimator extends PageAnimator {
    private static final int NUMBER_OF_SHAKES = 3;
    private static final int MAX_VIBRATION_OFFSET_PIXELS = 20;
    
    private int _initialX;
    private int _initialY;
    
    
    
    public ShakeAnimator(PageAnimationCompleteCallback callback) {
        super(callback);
    }

    @Override
    protected TimingTarget[] getTimingTargetsForSinglePageTransition(
            AppPage page) throws UnsupportedPageAnimationException {
        // The start location is recorded here because timingEvent offsets from it. No timing
        // targets are returned.
        _initialX = getAppWindow().getDialog().getLocation().x;
        _initialY = getAppWindow().getDialog().getLocation().y;
        return null;
    }

    @Override
    protected TimingTarget[] getTimingTargetsForTwoPageTransition(
            AppPage firstPage, AppPage secondPage)
            throws UnsupportedPageAnimationException {
        throw new UnsupportedPageAnimationException();
    }
    
    @Override
    public void timingEvent(Animator source, double fraction) {
        // Gives a triangle wave between 1 and -1 that repeats three times. At fraction 0 the value
        // is 12·(1/6)−1 = 1, so the offset is +20; at fraction 1/6 it is −1, so the offset is −20.
        double relativePosition = NUMBER_OF_SHAKES * 4 * Math.abs((fraction % (1.0 / NUMBER_OF_SHAKES)) - (0.5 / NUMBER_OF_SHAKES)) - 1;
        int xOffset = (int) (MAX_VIBRATION_OFFSET_PIXELS * relativePosition);
        getAppWindow().getDialog().setLocation(_initialX + xOffset, _initialY);
    }

    @Override
    public void end(Animator source) {
        // The dialog is reset to its recorded location before the base end runs, so it never stays
        // offset.
        getAppWindow().getDialog().setLocation(_initialX, _initialY);
        super.end(source);
    }
}
