package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;

/**
 * Callback for the DevicesPanel
 */
public interface DevicesPanelListener {

    /**
     * Called when the given person's permission is switched.
     */
    void permissionToggled(Person person);
}
