package com.crashlytics.tools.android.onboard;

/**
 * The kind of class that initialization code is injected into.
 */
public enum ClassType {
    /**
     * The names match the Android base classes Activity and Application.
     */
    Activity,
    Application
}
