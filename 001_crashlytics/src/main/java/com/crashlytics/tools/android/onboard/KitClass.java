package com.crashlytics.tools.android.onboard;

/**
 * The class a kit is started with, such as com.crashlytics.android.Crashlytics.
 */
public class KitClass {
    private final String _packageName;
    private final String _className;

    public KitClass(String packageName, String className) {
        _packageName = packageName;
        _className = className;
    }

    public String getClassName() {
        return _className;
    }

    public String getFullyQualifiedClassName() {
        // "com.crashlytics.android" and "Crashlytics" give "com.crashlytics.android.Crashlytics".
        return _packageName + "." + _className;
    }
}
