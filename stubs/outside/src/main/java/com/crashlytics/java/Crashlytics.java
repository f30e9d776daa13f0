/*
 * Stand-in for com.crashlytics.java.Crashlytics, the crash-reporting SDK for desktop Java that the
 * Eclipse core plug-in reports its own crashes with; no registry serves it. Only the members this
 * project calls: it records that reporting was started and keeps the custom keys, and sends
 * nothing anywhere.
 */
package com.crashlytics.java;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
  private static final Map<String, String> values = new ConcurrentHashMap<String, String>();
  private static volatile boolean started;

  public static void startWithAPIKey(String apiKey, String url, File dataDir, Object context,
      String version, int flags) {
    started = true;
  }

  public static void setString(String key, String value) {
    if (key != null && value != null) {
      values.put(key, value);
    }
  }

  public static void stopCrashlytics() {
    started = false;
  }
}
