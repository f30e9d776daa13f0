/*
 * Stand-in for com.android.ide.eclipse.adt.internal.preferences.AdtPrefs of the Android
 * Development Tools (ADT) plug-in, which no registry serves. Only the members this project calls:
 * the Android SDK folder set in the ADT preferences.
 */
package com.android.ide.eclipse.adt.internal.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;

public class AdtPrefs {
  public static final String PREFS_SDK_DIR = "com.android.ide.eclipse.adt.sdk";

  private static final AdtPrefs sThis = new AdtPrefs();

  public static AdtPrefs getPrefs() {
    return sThis;
  }

  public String getOsSdkFolder() {
    return InstanceScope.INSTANCE.getNode("com.android.ide.eclipse.adt").get(PREFS_SDK_DIR, null);
  }
}
