package com.crashlytics.swing.pageanimation;

import com.crashlytics.tools.ide.app.AppGlassPane;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.util.FunctionalUtil;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.Interpolator;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

/**
 * PageAnimator <br/>
 * 
 * Base of the page transitions of the {@link AppWindow}. An animator remembers the window, the page
 * it leaves and the page it shows, waits until the shown page is on screen, then runs an
 * {@link Animator} with itself and the subclass's timing targets. When the animation ends the window
 * is told about the new page and the callback learns whether the transition succeeded.<br/>
 * 
 */
public abstract class PageAnimator implements TimingTarget {

    public static enum Type { NONE, SLIDE, CROSS_FADE, FLIP, SHAKE, PEEL }

    public static enum Direction { NORMAL, REVERSED }

    /**
     * Told when a transition ends; false means it could not run and nothing was changed.
     */
    public interface PageAnimationCompleteCallback {
        void onAnimationFinished(boolean success);
    }

    /**
     * Paints a page in place of its own drawing while an animation runs.
     */
    public interface AppPageMasquerade {
        boolean getTransformChildrenOnly();

        BufferedImage computeTransformedImage();
    }

    /**
     * Thrown by an animator asked for a transition it cannot show.
     */
    public static class UnsupportedPageAnimationException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The duration in milliseconds, used by getTransitionDuration unless a subclass overrides it.
     */
    private static final int DEFAULT_TOTAL_PAGE_ANIMATION_TIME = 600;

    protected final PageAnimationCompleteCallback _callback;

    private AppWindow _appWindow;
    private AppPage _previousPage;
    private AppPage _nextPage;
    private Direction _direction;

    /**
     * Reads the page fields only when get() runs, so it sees the pages of the latest configure
     * call.
     */
    protected final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> TWO_PAGE_TRANSITION_PROVIDER =
            new FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException>() {
                @Override
                public TimingTarget[] get() throws UnsupportedPageAnimationException {
                    return getTimingTargetsForTwoPageTransition(_previousPage, _nextPage);
                }
            };

    /**
     * For a single-page animation, _nextPage is the page given, because configure fills it in from
     * the first page.
     */
    protected final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> SINGLE_PAGE_TRANSITION_PROVIDER =
            new FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException>() {
                @Override
                public TimingTarget[] get() throws UnsupportedPageAnimationException {
                    return getTimingTargetsForSinglePageTransition(_nextPage);
                }
            };

    public PageAnimator(final PageAnimationCompleteCallback callback) {
        _callback = callback;
    }

    public static int getDefaultTotalPageAnimationTime() {
        return DEFAULT_TOTAL_PAGE_ANIMATION_TIME;
    }

    /**
     * Moves from the first page to the second one.
     */
    public void animate(final AppWindow appWindow,
                        final AppPage firstPage,
                        final AppPage secondPage,
                        final Direction direction) {
        configure(appWindow, firstPage, secondPage, direction);
        postAnimator(TWO_PAGE_TRANSITION_PROVIDER);
    }

    /**
     * Animates the page shown now, without changing page.
     */
    public void animate(final AppWindow appWindow, final AppPage page, final Direction direction) {
        configure(appWindow, page, null, direction);
        postAnimator(SINGLE_PAGE_TRANSITION_PROVIDER);
    }

    /**
     * Remembers the transition; without a second page the first page is both the previous and the
     * next page.
     */
    protected void configure(final AppWindow appWindow,
                             final AppPage firstPage,
                             final AppPage secondPage,
                             final Direction direction) {
        _appWindow = appWindow;
        _previousPage = firstPage;
        _nextPage = secondPage != null ? secondPage : firstPage;
        _direction = direction;
        // The page coming in is current from here on, so a transition it asks for before its
        // animation starts is queued behind this animation instead of dropped as stale.
        appWindow.pageChanged(_nextPage);
    }

    /**
     * Reports the transition as not animated, with the page going out current again, so the
     * strategy makes the change without animation.
     */
    protected void fail() {
        // Must run before cleanUp, which clears _appWindow and _previousPage.
        _appWindow.pageChanged(_previousPage);
        cleanUp();
        // The callback comes last, after the fields are cleared, so the callback may start a new
        // transition on this animator.
        _callback.onAnimationFinished(false);
    }

    public AppWindow getAppWindow() {
        return _appWindow;
    }

    public AppPage getNextPage() {
        return _nextPage;
    }

    public AppPage getPreviousPage() {
        return _previousPage;
    }

    public Direction getDirection() {
        return _direction;
    }

    /**
     * Forgets the transition.
     */
    public void cleanUp() {
        _appWindow = null;
        _previousPage = null;
        _nextPage = null;
        _direction = null;
    }

    /**
     * The next page starts the animation once it is shown.
     */
    protected void postAnimator(final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
        // Needs configure to have run first; before that, _nextPage is null.
        _nextPage.postAnimation(this, timingTargetProvider);
    }

    /**
     * Starts the animation on the event thread after the events already queued there, so the page
     * just shown is laid out first.
     */
    public void startOrDelayAnimator(final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                startAnimator(timingTargetProvider);
            }
        });
    }

    /**
     * Builds and starts the animator; a transition this animator does not support is reported as
     * failed, so the strategy can show the page without animation.
     */
    protected void startAnimator(final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
        final TimingTarget[] targets;
        try {
            targets = timingTargetProvider.get();
        } catch (final UnsupportedPageAnimationException e) {
            // The page may already paint a stand-in image; it must paint itself again.
            if (_appWindow.getDialog().getGlassPane() instanceof AppGlassPane) {
                // This must happen before fail(), because cleanUp clears _nextPage.
                _nextPage.disablePaintTransformedImage();
            }
            fail();
            return;
        }
        final Animator.Builder builder = new Animator.Builder()
                .setDuration(getTransitionDuration(), TimeUnit.MILLISECONDS)
                .setInterpolator(getInterpolator())
                .addTarget(this);
        if (targets != null) {
            builder.addTargets(targets);
        }
        if (_direction == Direction.REVERSED) {
            // When reversed, the timing fraction runs from 1 down to 0, so the subclass's targets
            // play backward.
            builder.setStartDirection(Animator.Direction.BACKWARD);
        }
        builder.build().start();
    }

    protected int getTransitionDuration() {
        return getDefaultTotalPageAnimationTime();
    }

    protected Interpolator getInterpolator() {
        // Speeds up over the first 30% of the time and slows down over the last 30%.
        return new AccelerationInterpolator(0.3, 0.3);
    }

    protected abstract TimingTarget[] getTimingTargetsForSinglePageTransition(AppPage page)
        throws UnsupportedPageAnimationException;

    protected abstract TimingTarget[] getTimingTargetsForTwoPageTransition(AppPage firstPage,
                                                                           AppPage secondPage)
        throws UnsupportedPageAnimationException;

    /**
     * This animator only reacts to end; the subclass's timing targets do the drawing.
     */
    @Override
    public void begin(final Animator source) {
    }

    /**
     * The page left behind is taken out of the dialog, the window is told about the new page, then
     * the callback.
     */
    @Override
    public void end(final Animator source) {
        // The fields are copied first, because cleanUp clears them before the repaint and the
        // callback.
        final AppWindow appWindow = _appWindow;
        final AppPage previousPage = _previousPage;
        final AppPage nextPage = _nextPage;
        // In a single-page animation both pages are the same, and that page stays in the dialog.
        if (previousPage != nextPage) {
            previousPage.setVisible(false);
            appWindow.getDialog().remove(previousPage);
        }
        appWindow.pageChanged(nextPage);
        cleanUp();
        appWindow.getDialog().repaint();
        // The callback comes last, after cleanUp, so it can start another transition with fresh
        // state.
        _callback.onAnimationFinished(true);
    }

    @Override
    public void repeat(final Animator source) {
    }

    @Override
    public void reverse(final Animator source) {
    }

    @Override
    public void timingEvent(final Animator source, final double fraction) {
    }
}
