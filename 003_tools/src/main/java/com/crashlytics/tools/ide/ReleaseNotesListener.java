/*
 * Callback invoked when newer release notes become available.
 */
package com.crashlytics.tools.ide;

public interface ReleaseNotesListener {
    public void newReleaseNotesAvailable();
}
