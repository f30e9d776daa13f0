package com.crashlytics.swing;

/**
 * Creates the row component for one model item, given its index and expandability.
 */
public interface ExpandableListComponentBuilder<T> {

    public ExpandableComponent buildComponentFor(T t, int index, boolean isExpandable);
}
