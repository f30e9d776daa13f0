package com.crashlytics.swing;

/**
 * Model callbacks: itemsChanged asks for a full rebuild, itemAdded for a single insertion.
 */
public interface ExpandableListModelListener<T> {

    public void itemsChanged();

    public void itemAdded(T item, int index);
}
