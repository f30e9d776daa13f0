package com.crashlytics.swing.pageanimation;

/**
 * Creates the proper {@link PageAnimationStrategy} depending on whether transparency is supported.
 * 
 */
public class PageAnimationStrategyFactory {
    
    private PageAnimationStrategyFactory() {}
    
    /**
     * True gives the full effect set, false the lighter fallback set.
     */
    public static PageAnimationStrategy create(final boolean supportsTranparency) {
        if (supportsTranparency) {
            return new DefaultPageAnimationStrategy();
        } else {
            return new FallbackPageAnimationStrategy();
        }
    }
    
}
