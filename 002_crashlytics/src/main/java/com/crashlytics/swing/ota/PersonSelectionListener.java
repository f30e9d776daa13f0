/*
 * Callback notified whenever the selected person changes.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;

public interface PersonSelectionListener {
  void personSelectionChanged(Person person);
}
