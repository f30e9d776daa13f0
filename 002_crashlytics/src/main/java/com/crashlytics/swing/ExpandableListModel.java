package com.crashlytics.swing;

/**
 * Source of list items; the list reads the size, each item and its expandability by index, and
 * subscribes for changes.
 */
public interface ExpandableListModel<T> {

    public void addExpandableListModelListener(ExpandableListModelListener<T> listener);

    public void removeExpandableListModelListener(ExpandableListModelListener<T> listener);

    public int getSize();

    public T itemAt(int index);

    public boolean isExpandable(int index);
}
