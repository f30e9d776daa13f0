/*
 * Maps each bundled example source to its classpath resource path and loads its text on demand;
 * OnboardingConstants passes these texts to the code-block factories.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.FileUtils;

import java.io.InputStream;

public enum OnboardingExample {
    MANIFEST("examples/AndroidManifest.xml.txt"),
    MAIN_LAYOUT("examples/activity_sample.xml.txt"),
    ACTIVITY("examples/SampleActivity.java.txt"),
    BUILD_GRADLE("examples/build.gradle.txt"),
    ACTIVITY_LOCATIONS("examples/SampleActivityLocations.properties");

    private String _filePath;

    private OnboardingExample(String filePath) {
        _filePath = filePath;
    }

    /**
     * Reads through the class loader on every call with no caching, so the path is resolved from
     * the classpath root.
     */
    public String get() {
        InputStream resourceStream = OnboardingExample.class.getClassLoader().getResourceAsStream(_filePath);
        return FileUtils.streamToString(resourceStream);
    }
}
