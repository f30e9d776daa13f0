/*
 * Copies every top-level key and value of a json-simple object into a new HashMap, keeping any
 * nested values as the same objects. A null input returns null, not an empty map.
 */
package com.crashlytics.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Transforms the JSON for an organization's enrollments into a
 * java.util.HashMap.
 *
 */
public class EnrollmentsJsonTransform {

    @SuppressWarnings("unchecked")
    public Map<String, Object> createEnrollmentsFrom(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<String, Object>();
        for (String key : (Set<String>) json.keySet()) {
            m.put(key, json.get(key));
        }
        return m;
    }
}
