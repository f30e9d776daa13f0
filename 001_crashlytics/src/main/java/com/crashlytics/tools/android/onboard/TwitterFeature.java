package com.crashlytics.tools.android.onboard;

/**
 * The features offered on the Twitter kit's feature page.
 */
public enum TwitterFeature {
    /**
     * Renaming a constant changes what name() returns and valueOf() accepts.
     */
    Digits,
    EmbedTweet,
    TwitterSignIn
}
