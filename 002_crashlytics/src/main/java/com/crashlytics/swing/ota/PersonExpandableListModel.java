/*
 * Marks a person as expandable only when that person has at least one device.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;

public class PersonExpandableListModel extends SimpleExpandableListModel<Person>
{
    @Override
    public boolean isExpandable( int index )
    {
        Person person = itemAt( index );
        return !person.devices.isEmpty();
    }
}
