package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.PageAnimator.Type;

import java.util.HashMap;

/**
 * Dirty hack to make sure we don't accidentally remove entries from the map.
 * 
 */
class AnimatorHashMap extends HashMap<Type, PageAnimator> {
    private static final long serialVersionUID = 1L;
    
    @Override
    public PageAnimator remove(final Object key) {
        // Entries can never be removed, so getOrDefault can always fall back to NONE.
        throw new UnsupportedOperationException("Cannot remove animations from this hash map.");
    }
    
    @Override
    public void clear() {
        throw new UnsupportedOperationException("Cannot clear this hash map.");
    }
    
    @Override
    public PageAnimator put(final Type key, final PageAnimator value) {
        // NONE can be set once only; other types may be replaced.
        if (key == Type.NONE && containsKey(Type.NONE)) {
            throw new UnsupportedOperationException("Cannot overwrite NONE animation.");
        }
        return super.put(key, value);
    }
    
    /**
     * If there's no animation available for the type, use the NONE type.
     */
    public PageAnimator getOrDefault(final Type key) {
        // Unknown types fall back to NONE; this returns null only if NONE was never put.
        return get(containsKey(key) ? key : Type.NONE);
    }
    
}
