/*
 * Keeps a plain ArrayList of items for an expandable list in which every row is expandable. Bulk
 * changes report through fireItemsChanged, and a single insertion reports through fireItemAdded
 * with its index.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.AbstractExpandableListModel;

import java.util.ArrayList;
import java.util.List;

public class SimpleExpandableListModel<T> extends AbstractExpandableListModel<T> {
    private List<T> _items = new ArrayList<T>();

    public List<T> getItems() {
        // Returns a copy, so callers cannot change the model without going through the firing
        // methods.
        return new ArrayList<T>(_items);
    }

    public void setItems(List<T> items) {
        _items = new ArrayList<T>(items);
        fireItemsChanged();
    }

    public void addItems(List<T> items) {
        _items.addAll(items);
        fireItemsChanged();
    }

    @Override
    public int getSize() {
        return _items.size();
    }

    @Override
    public T itemAt(int index) {
        return _items.get(index);
    }

    @Override
    public boolean isExpandable(int index) {
        return true;
    }

    public void addItem(T item) {
        addItem(item, _items.size());
    }

    public void addItem(T item, int index) {
        if (item == null) throw new IllegalArgumentException("item must not be null");
        _items.add(index, item);
        fireItemAdded(item, index);
    }
}
