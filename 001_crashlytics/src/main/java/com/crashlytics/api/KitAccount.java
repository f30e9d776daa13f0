/*
 * Holds a kit account id and a two-level key map from scope to key type to value. Gson reads it
 * from JSON, or it is built from KeyName lists. fromTemplate fills every requested key with a
 * placeholder value, while fromKeys uses the values supplied; both use the placeholder account id.
 * has checks that every requested key is present, and equals and hashCode compare id and keys,
 * treating nulls safely.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.onboard.KeyName;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Represents a Crashlytics kit account entity
 *
 */
public class KitAccount {
    public static final String PLACEHOLDER_KEY = "ENTER_YOUR_KEY_HERE";
    public static final String PLACEHOLDER_ACCOUNT = "YOUR_ACCOUNT";
    public final String id;

    public final Map<String, Map<String, String>> keys;

    public KitAccount(String id, Map<String, Map<String, String>> keys) {
        this.id = id;
        this.keys = keys;
    }

    public KitAccount() {
        this(null, null);
    }

    public static KitAccount fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, KitAccount.class);
    }

    /**
     * keys must be non-null. An empty list returns true. Only presence is checked, not the value,
     * so a template account full of placeholders still passes.
     */
    public boolean has(List<KeyName> keyNames) {
        for (KeyName eachKeyName : keyNames) {
            Map<String, String> scopeInfo = keys.get(eachKeyName.getScope());
            if (scopeInfo == null || !scopeInfo.containsKey(eachKeyName.getType())) {
                return false;
            }
        }
        return true;
    }

    public static KitAccount fromTemplate(List<KeyName> accountKeyNames) {
        Map<String, Map<String, String>> keys = new HashMap<String, Map<String, String>>();
        for (KeyName eachKeyName : accountKeyNames) {
            String scope = eachKeyName.getScope();
            // A scope's inner map is created the first time that scope appears. For scope "a" with
            // types "x" and "y", the result is {a: {x: placeholder, y: placeholder}}. A repeated
            // scope and type pair overwrites the earlier entry.
            Map<String, String> keysForScope = keys.get(scope);
            if (keysForScope == null) {
                keysForScope = new HashMap<String, String>();
                keys.put(scope, keysForScope);
            }
            keysForScope.put(eachKeyName.getType(), PLACEHOLDER_KEY);
        }
        return new KitAccount(PLACEHOLDER_ACCOUNT, keys);
    }

    public static KitAccount fromKeys(Map<KeyName, String> accountKeyNames) {
        Map<String, Map<String, String>> keys = new HashMap<String, Map<String, String>>();
        for (Entry<KeyName, String> eachAccountKeyName : accountKeyNames.entrySet()) {
            KeyName eachKey = eachAccountKeyName.getKey();
            String scope = eachKey.getScope();
            Map<String, String> keysForScope = keys.get(scope);
            if (keysForScope == null) {
                keysForScope = new HashMap<String, String>();
                keys.put(scope, keysForScope);
            }
            keysForScope.put(eachKey.getType(), eachAccountKeyName.getValue());
        }
        // The id is PLACEHOLDER_ACCOUNT even though the values are the ones supplied.
        return new KitAccount(PLACEHOLDER_ACCOUNT, keys);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final KitAccount that = (KitAccount) o;

        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (keys != null ? !keys.equals(that.keys) : that.keys != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        // Computed as 31 times the id hash plus the keys hash. Since the maps are mutable,
        // changing them after the account is stored in a hash-based collection changes this value.
        result = 31 * result + (keys != null ? keys.hashCode() : 0);
        return result;
    }
}
