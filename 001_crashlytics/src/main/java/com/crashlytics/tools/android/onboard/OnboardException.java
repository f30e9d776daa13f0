package com.crashlytics.tools.android.onboard;

/**
 * Represents an exception that occurs when onboarding Crashlytics into the
 * provided project cannot be finished. It carries a user friendly message
 * describing the issue.
 * 
 */
public class OnboardException extends Exception {
    /**
     * Creates an OnboardException with a user friendly message.
     * 
     * @param userFriendlyMessage
     *            The message describing the issue.
     */
    public OnboardException(final String userFriendlyMessage) {
        // The message is meant to be shown to the user as it is.
        super(userFriendlyMessage);
    }

    /**
     * Creates an OnboardException with a user friendly message and the throwable
     * that caused the exception.
     * 
     * @param userFriendlyMessage The message describing the issue.
     * @param throwable           The Throwable that caused the OnboardException.
     */
    public OnboardException(final String userFriendlyMessage,
                            final Throwable throwable) {
        super(userFriendlyMessage, throwable);
    }
}
