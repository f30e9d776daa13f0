/*
 * Serialises page transitions through a queue whose head is the request currently animating. Every
 * request is enqueued, but it starts at once only if the queue was empty beforehand. Otherwise it
 * waits until onAnimationFinished pops the finished head and starts the next request. Every
 * animator registered here receives this strategy as its completion callback. A failed animation
 * stays at the head and is replayed with the NONE animator. A queued request whose first page is
 * no longer the window's current page is skipped as stale. Subclasses choose which animator serves
 * each Type.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.PageAnimator.Direction;
import com.crashlytics.swing.pageanimation.PageAnimator.PageAnimationCompleteCallback;
import com.crashlytics.swing.pageanimation.PageAnimator.Type;
import com.crashlytics.swing.pageanimation.animation.NoPageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * PageAnimationStrategy sets the behavior of page animations.
 * 
 */
public abstract class PageAnimationStrategy implements PageAnimationCompleteCallback {
    
    /**
     * NONE is put first, and the map refuses to overwrite it, so getOrDefault always has a
     * fallback for types a subclass leaves unregistered.
     */
    private final AnimatorHashMap _animations = new AnimatorHashMap();
    /**
     * The queue's emptiness is the only busy flag this strategy keeps.
     */
    private Queue<PageAnimationDescriptor> _animationQueue = new ConcurrentLinkedQueue<PageAnimationDescriptor>();
    
    protected PageAnimationStrategy() {
        _animations.put(Type.NONE, new NoPageAnimator(this));
        retrieveSupportedAnimations(_animations);
    }
    
    protected abstract void retrieveSupportedAnimations(final AnimatorHashMap animations);
    
    public final void animate(final AppWindow appWindow,
                              final AppPage firstPage,
                              final AppPage secondPage,
                              final Type type,
                              final Direction direction) {
        DeveloperTools.logD("Crashlytics transition from " +
                            firstPage.getClass().getName() +
                            " to " +
                            secondPage.getClass().getName() +
                            " (" +
                            type.name().toLowerCase() +
                            ", " +
                            direction.name().toLowerCase() +
                            ")");
        
        // Idle is sampled before adding. For example, while request A runs, request B finds the
        // queue non-empty, is only queued, and starts later when A's success removes A from the
        // head.
        final boolean idle = _animationQueue.isEmpty();
        final PageAnimationDescriptor desc = new PageAnimationDescriptor(appWindow,
                                                                         firstPage,
                                                                         secondPage,
                                                                         type,
                                                                         direction);
        _animationQueue.add(desc);
        
        if (idle) {
            _animations.getOrDefault(type).animate(appWindow, firstPage, secondPage, direction);
        }
    }
    
    public final void animate(final AppWindow appWindow,
                              final AppPage page,
                              final Type type,
                              final Direction direction) {
        DeveloperTools.logD("Crashlytics transition to " +
                            page.getClass().getName() +
                            " (" +
                            type.name().toLowerCase() +
                            ", " +
                            direction.name().toLowerCase() +
                            ")");
        
        final boolean idle = _animationQueue.isEmpty();
        final PageAnimationDescriptor desc = new PageAnimationDescriptor(appWindow,
                                                                         page,
                                                                         null,
                                                                         type,
                                                                         direction);
        _animationQueue.add(desc);
        
        if (idle) {
            _animations.getOrDefault(type).animate(appWindow, page, direction);
        }
    }
    
    @Override
    public void onAnimationFinished(final boolean success) {
        if (success) {
            // On success the head is the animation that just ended, so it is dropped; on failure
            // it stays for the retry below.
            _animationQueue.remove();
        }

        if (!success || !_animationQueue.isEmpty()) {
            final PageAnimationDescriptor desc = _animationQueue.element();
            // A retry after failure uses NONE instead of the requested type, so a failing effect
            // falls back to the NONE animator.
            final Type type = success ?
                    desc.type :
                    Type.NONE;
                    
            // make sure we're looking at the right page
            if (desc.appWindow.getCurrentPage() != desc.firstPage) {
                DeveloperTools.logD("Crashlytics encountered a stale animation request: " + desc);
                // Reporting success for the stale request removes it and moves on to the next one
                // through this same method, recursively.
                onAnimationFinished(true);
            }
            
            else if (desc.secondPage != null) {
                _animations.getOrDefault(type)
                           .animate(desc.appWindow, desc.firstPage, desc.secondPage, desc.direction);
            } else {
                _animations.getOrDefault(type).animate(desc.appWindow, desc.firstPage, desc.direction);
            }
        }
    }
    
    /**
     * Holds one animate call's arguments; the queue keeps one of these per request.
     */
    private static class PageAnimationDescriptor {
        
        public final AppWindow appWindow;
        public final AppPage firstPage;
        public final AppPage secondPage;
        public final Type type;
        public final Direction direction;
        
        public PageAnimationDescriptor(final AppWindow appWindow,
                                       final AppPage firstPage,
                                       final AppPage secondPage,
                                       final Type type,
                                       final Direction direction) {
            this.appWindow = appWindow;
            this.firstPage = firstPage;
            this.secondPage = secondPage;
            this.type = type;
            this.direction = direction;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((appWindow == null) ? 0 : appWindow.hashCode());
            result = prime * result + ((direction == null) ? 0 : direction.hashCode());
            result = prime * result + ((firstPage == null) ? 0 : firstPage.hashCode());
            result = prime * result + ((secondPage == null) ? 0 : secondPage.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof PageAnimationDescriptor)) {
                return false;
            }
            final PageAnimationDescriptor other = (PageAnimationDescriptor)obj;
            // Fields are compared by reference, not with equals; hashCode stays consistent because
            // identical references give identical hash codes.
            if (appWindow != other.appWindow || firstPage != other.firstPage ||
                secondPage != other.secondPage || direction != other.direction || type != other.type) {
                return false;
            }
            return true;
        }
        
        @Override
        public String toString() {
            return "animation: [" + "appWindow: " + appWindow + "; " + "firstPage: " + firstPage +
                   "; " + "secondPage: " + secondPage + "; " + "type: " + type + "; " +
                   "direction: " + direction + "]";
        }
    }
    
}
