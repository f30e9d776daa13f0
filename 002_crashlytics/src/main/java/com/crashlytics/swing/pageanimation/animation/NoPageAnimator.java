package com.crashlytics.swing.pageanimation.animation;

import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * NoPageAnimator <br/>
 * 
 * This class implements a non animating page transition. The
 * timing targets for this animator are <code>null</code>.<br/>
 * 
 * @see com.crashlytics.swing.pageanimation.PageAnimator
 * 
 */
public class NoPageAnimator extends PageAnimator {
    /**
     * Create a new NoPageAnimator.
     * 
     * @param callback the callback to be executed once the transition has completed.
     */
    public NoPageAnimator(PageAnimationCompleteCallback callback) {
        super(callback);
    }
    
    @Override
    public void animate(AppWindow appWindow, AppPage firstPage,
            AppPage secondPage, Direction direction) {
        /* If we are transitioning between two pages, the second page
         * simply replaces the first one.
         */
        appWindow.getDialog().add(secondPage);
        // The second page is added and shown before the first is hidden, so the dialog always
        // holds a visible page.
        secondPage.setVisible(true);
        firstPage.setVisible(false);
        appWindow.getDialog().remove(firstPage);
        
        appWindow.pageChanged(secondPage);
        
        // Completion is reported at once because nothing is animated here.
        _callback.onAnimationFinished(true);
    }

    @Override
    public void animate(AppWindow appWindow, AppPage page, Direction direction) {
        /*
         * When animating a single page, we simply add the supplied
         * page to the window.
         */
        appWindow.getDialog().add(page);
        page.setVisible(true);
        
        appWindow.pageChanged(page);
        
        _callback.onAnimationFinished(true);
    }

    /**
     * Both hooks return null because the animate overrides never ask for timing targets.
     */
    @Override
    protected TimingTarget[] getTimingTargetsForSinglePageTransition(AppPage page) throws UnsupportedPageAnimationException {
        return null;
    }

    @Override
    protected TimingTarget[] getTimingTargetsForTwoPageTransition(AppPage firstPage, AppPage secondPage) throws UnsupportedPageAnimationException {
        return null;
    }
}
