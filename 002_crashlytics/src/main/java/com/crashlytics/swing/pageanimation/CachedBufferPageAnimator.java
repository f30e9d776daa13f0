/*
 * Base class for page transitions drawn from two still images. The outgoing and incoming pages are
 * each captured once. On every timing tick a subclass paints a blend of the two captures into one
 * reusable off-screen buffer, and the incoming page paints that buffer in place of its live
 * contents. animate captures the old page, shows the new page disguised as that capture and posts
 * the animator. The two-page hook captures the new page and allocates the buffer, timingEvent
 * repaints, and end releases everything.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.AppGlassPane;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.utils.IdenticalPair;
import com.crashlytics.util.FunctionalUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * This class is meant for Animations which can be achieved via pasting two images onto a buffer and
 * animating a transformation on these images over time.
 * 
 * 
 */
public abstract class CachedBufferPageAnimator extends PageAnimator implements PageAnimator.AppPageMasquerade {
    /**
     * Old and new page images for the current two-page transition; null outside one.
     */
    private IdenticalPair<BufferedImage> _captures;
    private BufferedImage _oldPageScreenshot;
    /**
     * Frame buffer and its graphics, created at the start of a transition with the captures' size
     * and type, and released in end.
     */
    private BufferedImage _buffer;
    private Graphics2D _bufferGraphics;
    private int _width;
    private int _height;
    /**
     * Progress passed to subclasses: set to 1 for a reversed transition before the first timing
     * event, then overwritten by each event's fraction.
     */
    private double _animationElapsed = 0;
    private final boolean _childrenOnly;
    private final boolean _disableShadowOnSecondSnapshot;
    private final AuxiliaryTransformer[] _appliedTransformers;
    
    /**
     * @see #CachedBufferPageAnimator(PageAnimationCompleteCallback, boolean, boolean,
     *      AuxiliaryTransformer...)
     */
    public CachedBufferPageAnimator(final PageAnimationCompleteCallback callback,
                                    final boolean childrenOnly,
                                    final AuxiliaryTransformer... transformers) {
        this(callback, childrenOnly, false, transformers);
    }
    
    /**
     * This class maps images to a buffer while animating.
     * 
     * @param disableShadowOnSecondScreenshot
     *            whether to block the spawning of the shadow off the second screenshot.
     * @param transformers
     *            other image transformations to apply
     */
    public CachedBufferPageAnimator(final PageAnimationCompleteCallback callback,
                                    final boolean childrenOnly,
                                    final boolean disableShadowOnSecondScreenshot,
                                    final AuxiliaryTransformer... transformers) {
        super(callback);
        _childrenOnly = childrenOnly;
        _disableShadowOnSecondSnapshot = disableShadowOnSecondScreenshot;
        _appliedTransformers = transformers;
    }
    
    @Override
    public void animate(final AppWindow appWindow,
                        final AppPage oldPage,
                        final AppPage newPage,
                        final Direction direction) {
        configure(appWindow, oldPage, newPage, direction);
        if (!confirmGlassPaneSet()) {
            return;
        }
        // The old page's snapshot omits its shadow only in a reversed transition with the
        // second-snapshot shadow option set; otherwise noShadow is false.
        final boolean noShadow = getDirection() == Direction.REVERSED ?
                _disableShadowOnSecondSnapshot :
                false;
        _oldPageScreenshot = _childrenOnly ?
                oldPage.getSnapshotChildrenOnly() :
                oldPage.getSnapshot(noShadow);
        // When the shadowless image is kept for the animation, a separate snapshot taken with
        // false is used for the new page to show until the timer starts.
        final BufferedImage oldPageScreenshotWithShadow = noShadow ?
                oldPage.getSnapshot(false) :
                _oldPageScreenshot;
        // The new page is made to paint the old page's image, so adding and showing it in place of
        // the old page changes nothing on screen before the first frame.
        newPage.repaintUsingPaintTranformer(new AppPageMasquerade() {
            @Override
            public boolean getTransformChildrenOnly() {
                return _childrenOnly;
            }
            
            @Override
            public BufferedImage computeTransformedImage() {
                return oldPageScreenshotWithShadow;
            }
        });
        appWindow.getDialog().add(newPage);
        newPage.setVisible(true);
        oldPage.setVisible(false);
        postAnimator(TWO_PAGE_TRANSITION_PROVIDER);
    }
    
    @Override
    public void animate(final AppWindow appWindow, final AppPage page, final Direction direction) {
        configure(appWindow, page, null, direction);
        if (!confirmGlassPaneSet()) {
            return;
        }
        // A single page has no old image, so the page starts out painting a transparent ARGB image
        // the size of the dialog.
        final BufferedImage emptyScreenshot = new BufferedImage(appWindow.getDialog().getWidth(),
                appWindow.getDialog().getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        page.repaintUsingPaintTranformer(new AppPageMasquerade() {
            @Override
            public boolean getTransformChildrenOnly() {
                return false;
            }
            
            @Override
            public BufferedImage computeTransformedImage() {
                return emptyScreenshot;
            }
        });
        
        // Only a page not yet shown is added; validate lays it out before any snapshot is taken.
        if (!page.isVisible()) {
            appWindow.getDialog().add(page);
            page.setVisible(true);
            appWindow.getDialog().validate();
        }
        
        postAnimator(SINGLE_PAGE_TRANSITION_PROVIDER);
    }
    
    /**
     * Transitions rely on an AppGlassPane; with any other glass pane, fail() is called and the
     * false result makes animate return before any snapshot or page change.
     */
    private boolean confirmGlassPaneSet() {
        if (!(getAppWindow().getDialog().getGlassPane() instanceof AppGlassPane)) {
            DeveloperTools.logI("Warning: glass pane has been overridden to something else! Falling back to no animation.");
            fail();
            return false;
        }
        return true;
    }
    
    @Override
    public void startOrDelayAnimator(final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
        // Lays out the next page before the base class starts or delays the animator, so later
        // snapshots see a laid-out page.
        getNextPage().validate();
        super.startOrDelayAnimator(timingTargetProvider);
    }
    
    @Override
    protected void startAnimator(final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
        // Take two snapshots of the next page before starting.
        getNextPage().getSnapshot();
        getNextPage().getSnapshot();
        
        super.startAnimator(timingTargetProvider);
    }
    
    @Override
    protected final TimingTarget[] getTimingTargetsForSinglePageTransition(final AppPage page) throws UnsupportedPageAnimationException {
        // Final and always throwing, so subclasses of this class cannot supply single-page timing
        // targets.
        throw new UnsupportedPageAnimationException();
    }
    
    @Override
    protected final TimingTarget[] getTimingTargetsForTwoPageTransition(final AppPage firstPage,
                                                                        final AppPage secondPage)
        throws UnsupportedPageAnimationException {
        // do some checks before initializing buffers
        secondPage.validate();
                
        final boolean reverseScreenshots = getDirection() == Direction.REVERSED;
 
        if (getTransformChildrenOnly()) {
            _captures = IdenticalPair.identicalPairOf(_oldPageScreenshot,
                                                      secondPage.getSnapshotChildrenOnly(),
                                                      reverseScreenshots);
        } else {
            // The flag is true only when the direction is not reversed and the option is set;
            // together with animate, this gives the flag to whichever page is the second
            // screenshot in the chosen direction.
            final boolean drawShadow = !reverseScreenshots && _disableShadowOnSecondSnapshot;
            _captures = IdenticalPair.identicalPairOf(_oldPageScreenshot,
                                                      secondPage.getSnapshot(drawShadow),
                                                      reverseScreenshots);
        }
        // Both images are painted into one buffer sized from the first, so differing sizes are
        // rejected with IllegalStateException.
        if (_captures.fst.getWidth() != _captures.snd.getWidth() ||
            _captures.fst.getHeight() != _captures.snd.getHeight()) {
            throw new IllegalStateException("Dimensions for pages are not the same.");
        }
        
        // initialize buffers
        _buffer = new BufferedImage(_captures.fst.getWidth(),
                                    _captures.fst.getHeight(),
                                    _captures.fst.getType());
        _bufferGraphics = _buffer.createGraphics();
        // Fully transparent background, because clearRect in computeTransformedImage fills with
        // this colour and so wipes each frame to transparency.
        _bufferGraphics.setBackground(new Color(255, 255, 255, 0));
        _bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);
        _width = _buffer.getWidth();
        _height = _buffer.getHeight();
        _animationElapsed = reverseScreenshots ? 1 : 0;
        // Subclass hook, called once the size is known and before any frame is computed.
        initializeTransition(_width, _height);
        
        return null;
    }
    
    @Override
    public final void timingEvent(final Animator source, final double fraction) {
        // Stores the fraction, then asks the next page to repaint through this masquerade, which
        // calls computeTransformedImage for the new frame.
        super.timingEvent(source, fraction);
        _animationElapsed = fraction;
        getNextPage().repaintUsingPaintTranformer(this);
    }
    
    @Override
    public final BufferedImage computeTransformedImage() {
        _bufferGraphics.clearRect(0, 0, _width, _height);
        getTransformedImage(_captures,
                            _buffer,
                            _bufferGraphics,
                            _width,
                            _height,
                            _animationElapsed);
        // Auxiliary transformers draw after the subclass, in constructor argument order, on the
        // same graphics with the same size and progress.
        for (final AuxiliaryTransformer trait : _appliedTransformers) {
            trait.transformImage(this, _bufferGraphics, _width, _height, _animationElapsed);
        }
        return _buffer;
    }
    
    @Override
    public void end(final Animator source) {
        // Take two snapshots of the final page.
        getNextPage().getSnapshot();
        getNextPage().getSnapshot();
        // Restores normal painting of the next page before the buffers are released.
        getNextPage().disablePaintTransformedImage();
        
        _captures = null;
        _buffer = null;
        // Once the graphics is disposed and nulled, computeTransformedImage must not run until a
        // new transition sets it up again.
        _bufferGraphics.dispose();
        _bufferGraphics = null;
        super.end(source);
    }
        
    protected void initializeTransition(final int width, final int height) {
        // optional hook for subclasses
    }
    
    /**
     * Paints one frame into buffer through graphics, which has just been cleared; elapsed is the
     * timing fraction, starting at 1 instead of 0 for a reversed transition.
     */
    protected abstract void getTransformedImage(IdenticalPair<BufferedImage> captures,
                                                BufferedImage buffer,
                                                Graphics2D graphics,
                                                int width,
                                                int height,
                                                double elapsed);
    
    @Override
    public boolean getTransformChildrenOnly() {
        return _childrenOnly;
    }
    
    /**
     * An extra drawing step layered on every frame after the subclass paints; it receives the
     * animator itself together with the frame's graphics, size and progress.
     */
    public static abstract class AuxiliaryTransformer {
        public abstract void transformImage(CachedBufferPageAnimator animator,
                                            Graphics2D graphics,
                                            int width,
                                            int height,
                                            double elapsed);
    }
}
