package com.crashlytics.tools.android.onboard;

/**
 * A change to the workspace other than a file edit, such as writing a file or placing a library.
 */
public interface WorkspaceChange {
    /**
     * SdkWorkspaceChange reports every failure through OnboardException.
     */
    void applyChange() throws OnboardException;
}
