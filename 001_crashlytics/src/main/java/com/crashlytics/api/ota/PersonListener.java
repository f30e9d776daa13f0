/*
 * Callback run on every Person.setSelected call, with the new flag.
 */
package com.crashlytics.api.ota;

public interface PersonListener {

  void selectionChanged(Person person, boolean selected);
}
