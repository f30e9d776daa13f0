/*
 * Holds a key's scope and type together with a display name.
 */
package com.crashlytics.tools.android.onboard;

public class KeyName {
    private final String _keyScope;
    private final String _keyType;
    private final String _prettyName;

    public KeyName(final String scope, final String type) {
        // The display name defaults to scope, a space, then type: ("a", "b") gives "a b".
        this(scope, type, scope + " " + type);
    }

    public KeyName(final String scope, final String type, final String prettyName) {
        _keyScope = scope;
        _keyType = type;
        _prettyName = prettyName;
    }

    public String getScope() {
        return _keyScope;
    }

    public String getType() {
        return _keyType;
    }

    public String getPrettyName() {
        return _prettyName;
    }
}
