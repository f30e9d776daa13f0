/*
 * Callback told when a new crashbar button control has been registered.
 */
package com.crashlytics.tools.eclipse.workbench;

public interface CrashbarClient {
    void controlUpdated(CrashbarControl crashbarControl);
}
