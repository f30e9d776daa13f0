/*
 * A named set of string values held in a Properties object that PreferencesStorage reads and
 * writes to disk.
 */
package com.crashlytics.api.storage.preferences;

import com.google.common.base.Optional;

import java.util.Properties;

/**
 * A named set of string preferences; {@link PreferencesStorage} loads and commits it.
 */
public class Preferences {

  private final String _name;
  /**
   * putString changes only these in-memory values; nothing is saved until
   * PreferencesStorage.commitPreferences runs.
   */
  private final Properties _values;

  Preferences(String name, Properties values) {
    _name = name;
    _values = values;
  }

  public String getName() {
    return _name;
  }

  public Optional<String> getString(String key) {
    // Gives absent for a missing key instead of null.
    return Optional.fromNullable(_values.getProperty(key));
  }

  public void putString(String key, String value) {
    _values.setProperty(key, value);
  }

  Properties getValues() {
    return _values;
  }
}
