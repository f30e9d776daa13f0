/*
 * Immutable pair of an upload's success flag and the app release that upload concerns.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.AppRelease;

/**
 * Holds the outcome of a distribution upload.
 */
public class UploadDistributionResult {

    public final boolean _success;
    public final AppRelease _appRelease;

    public UploadDistributionResult(boolean success, AppRelease appRelease) {
        _success = success;
        _appRelease = appRelease;
    }
}
