package com.crashlytics.tools.android.onboard;

/**
 * The MoPub ad formats that directions can be shown for.
 */
public enum MoPubAdType {
    Native,
    Banner,
    Interstitial
}
