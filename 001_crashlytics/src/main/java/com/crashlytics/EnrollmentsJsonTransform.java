/*
 * Copies the top-level entries of a parsed JSON object into a new HashMap keyed by String,
 * returning null when given null.
 */
package com.crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class EnrollmentsJsonTransform {

  public Map<String, Object> createEnrollmentsFrom(JSONObject enrollmentsJson) {
    if (enrollmentsJson == null) {
      return null;
    }
    Map<String, Object> enrollments = new HashMap<String, Object>();
    for (Object key : enrollmentsJson.keySet()) {
      // A key that is not a String throws ClassCastException here.
      enrollments.put((String) key, enrollmentsJson.get(key));
    }
    return enrollments;
  }
}
