/*
 * Callback that receives the group object after its selection flag changes.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.PersonGroup;

public interface PersonGroupSelectionListener
{
  public void groupSelectionChanged(PersonGroup group);
}
