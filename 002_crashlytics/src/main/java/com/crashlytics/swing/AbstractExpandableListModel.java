/*
 * Keeps a list of model listeners and gives subclasses two ways to notify them. fireItemsChanged
 * posts one task to the AWT Event thread, and that task calls itemsChanged on each listener.
 * fireItemAdded calls itemAdded synchronously on whatever thread invokes it.
 */
package com.crashlytics.swing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * A base implementation for an expandable list model. Notifications that the items changed are delivered on the AWT
 * Event thread.
 */
public abstract class AbstractExpandableListModel<T> implements ExpandableListModel<T> {

    /**
     * A copy-on-write list lets listeners be added or removed while a notification loop is
     * running, because each loop walks a snapshot.
     */
    private final List<ExpandableListModelListener<T>> _listeners = new CopyOnWriteArrayList<ExpandableListModelListener<T>>();

    @Override
    public void addExpandableListModelListener(ExpandableListModelListener<T> listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    @Override
    public void removeExpandableListModelListener(ExpandableListModelListener<T> listener) {
        if (listener != null) {
            _listeners.remove(listener);
        }
    }

    protected void fireItemsChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ExpandableListModelListener<T> listener : _listeners) {
                    listener.itemsChanged();
                }
            }
        });
    }

    protected void fireItemAdded(T item, int index) {
        for (ExpandableListModelListener<T> listener : _listeners) {
            listener.itemAdded(item, index);
        }
    }

}
