/*
 * Stores one boolean flag as text under a given key in an OSGi Preferences node, writing it
 * through to the backing store on each set.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.PersistedFlag;

import java.io.IOException;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * PersistedFlag using the Preferences Storage mechanism.
 */
public class PreferencesPersistedFlag implements PersistedFlag {
    public static final String HAS_UPDATED_RELEASE_NOTES_DEFAULT = "false";

    private Preferences _prefs;
    private String _flag;

    public PreferencesPersistedFlag(Preferences prefs, String flag) {
        _prefs = prefs;
        _flag = flag;
    }

    @Override
    public boolean get() {
        // An absent key reads as false, and any stored text other than "true" (in any case) also
        // parses to false.
        String result = _prefs.get(_flag, HAS_UPDATED_RELEASE_NOTES_DEFAULT);
        return Boolean.parseBoolean(result);
    }

    @Override
    public void set(boolean state) throws IOException {
        String value = Boolean.toString(state);
        _prefs.put(_flag, value);
        try {
            // Flushing saves the change at once; a backing-store failure is rethrown as
            // IOException, as the PersistedFlag contract declares.
            _prefs.flush();
        } catch (BackingStoreException e) {
            throw new IOException("Couldn't flush preferences", e);
        }
    }
}
