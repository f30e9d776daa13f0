package com.crashlytics.tools.android.onboard;

/**
 * Whether onboarding a kit would still change the project, as far as it is known yet.
 */
public enum RequiresChanges {
    /**
     * CHECKING and UNKNOWN are not answers yet; NO, YES, UPDATE and UPGRADE are.
     */
    CHECKING,
    UNKNOWN,
    NO,
    YES,
    UPDATE,
    UPGRADE
}
