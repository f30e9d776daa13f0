package com.crashlytics.tools.android.onboard;

/**
 * Builds the onboarder for the command line once the organization's API key is known.
 */
public interface CommandLineOnboarderFactory {
    /**
     * May throw any exception; the caller must handle it.
     */
    Onboarder createOnboarder(String apiKey) throws Exception;
}
