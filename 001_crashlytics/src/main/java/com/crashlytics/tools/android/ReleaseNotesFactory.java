/*
 * Produces plugin notes per variant and kit notes per package and version.
 */
package com.crashlytics.tools.android;

public interface ReleaseNotesFactory {
    StageableReleaseNotes createPluginReleaseNotes(boolean isFabricNotes);
    ReleaseNotes createKitReleaseNotes(final String packageName, final String version);
}
