/*
 * List model that exposes groups followed by people as one flat index space, so indexes 0 to
 * groupsSize()-1 are groups and the rest are people. Groups change only through setGroups. People
 * change through setItems, addItem, addPeople and setPeople. Each of these fires an items-changed
 * or item-added event from the superclass.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.DistributionSelectableItem;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The ExpandableList model for the distribution tester panel when in selection mode.
 */
public class DistributionSelectableListModel extends SimpleExpandableListModel<DistributionSelectableItem> {

    private final List<PersonGroup> _groups = new ArrayList<>();
    private final List<Person> _people = new ArrayList<>();

    @Override
    public int getSize() {
        return _groups.size() + _people.size();
    }

    @Override
    public List<DistributionSelectableItem> getItems() {
        // Builds a new combined list on every call, groups first, so callers cannot change the
        // model through it.
        List<DistributionSelectableItem> items = new ArrayList<>();
        items.addAll(_groups);
        items.addAll(_people);
        return items;
    }

    @Override
    public void setItems(List<DistributionSelectableItem> items) {
        // Replaces only the people and leaves the groups as they are. Every item must be a Person,
        // because the cast throws ClassCastException otherwise.
        _people.clear();
        for(DistributionSelectableItem item : items) {
            _people.add((Person) item);
        }
        fireItemsChanged();
    }

    @Override
    public DistributionSelectableItem itemAt(int index) {
        // Example: with 2 groups, index 1 returns the second group and index 3 returns
        // _people.get(1).
        if(index < _groups.size()) {
            return _groups.get(index);
        }
        return _people.get(index - _groups.size());
    }

    @Override
    public boolean isExpandable(int index) {
        return itemAt(index).isExpandable();
    }

    @Override
    public void addItem(DistributionSelectableItem item) {
        // The index is relative to the people list
        addItem(item, _people.size());
    }

    @Override
    public void addItem(DistributionSelectableItem item, int index) {
        if (item == null) {
            throw new IllegalArgumentException("item must not be null");
        }

        _people.add(index, (Person) item);
        fireItemAdded(item, index + _groups.size());
    }

    public void setGroups(List<PersonGroup> groups) {
        _groups.clear();
        _groups.addAll(groups);
        fireItemsChanged();
    }

    public List<PersonGroup> getGroups() {
        // Returns a copy, so callers must use setGroups to make changes.
        return new ArrayList<>(_groups);
    }

    public void addPeople(List<Person> people) {
        _people.addAll(people);
        fireItemsChanged();
    }

    public void setPeople(List<Person> people) {
        _people.clear();
        // Delegates to addPeople so that exactly one items-changed event is fired after the clear.
        addPeople(people);
    }

    public List<Person> getPeople() {
        return new ArrayList<>(_people);
    }

    public int groupsSize() {
        return _groups.size();
    }
}
