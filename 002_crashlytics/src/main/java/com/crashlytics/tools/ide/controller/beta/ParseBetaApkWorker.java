/*
 * Parses a chosen APK off the event thread, checks it against an app and reports through
 * BetaApkSelectionListener. doInBackground reads the build properties, then checks in order that a
 * release was found, that its package name matches the app identifier, and that the APK is signed.
 * The text of the first failing check becomes the message of the thrown exception. done turns the
 * outcome into exactly one listener call: onApkParsed on success, onError otherwise.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.utils.ApkUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker that parses the build properties of a selected APK, checks that it matches the app
 * and is signed, and then reports the result to the listener.
 */
public class ParseBetaApkWorker extends SwingWorker<AppRelease, Void> {

    public static interface BetaApkSelectionListener {
        void onApkParsed(AppRelease appRelease, File distributionFile);
        void onError(Optional<String> errorMessage);
    }

    private final App _app;
    private final File _apkFile;
    private final BetaApkSelectionListener _listener;

    public ParseBetaApkWorker(BetaApkSelectionListener listener, App app, File distributionFile) {
        _listener = listener;
        _app = app;
        _apkFile = distributionFile;
    }


    @Override
    protected void done() {
        AppRelease appRelease = null;
        Optional<String> maybeErrorMessage = Optional.absent();
        try {
            appRelease = get();
        } catch (InterruptedException e) {
            DeveloperTools.logW("Crashlytics encountered an interruption", e);
        } catch (CancellationException e) {
            DeveloperTools.logW("Crashlytics encountered an cancellation", e);
        } catch (ExecutionException e) {
            // TODO: Add better error messaging here. and add some kind of notification to the user
            DeveloperTools.logW("Crashlytics was unable to retrieve app release.", e);
            // The cause is the Exception thrown in doInBackground, so its message is the
            // user-facing text chosen there; interruption and cancellation leave the message
            // absent.
            maybeErrorMessage = Optional.of(e.getCause().getMessage());
        }

        if (appRelease == null) {
            // The Optional is appended through its toString, as Optional.of(...) or
            // Optional.absent().
            DeveloperTools.logD(new StringBuilder().append("Crashlytics could not handle the APK drop. ").append(maybeErrorMessage).toString());
            _listener.onError(maybeErrorMessage);
        }
        else {
            _listener.onApkParsed(appRelease, _apkFile);
        }
    }

    @Override
    protected AppRelease doInBackground() throws Exception {
        AppRelease appRelease = null;
        String errorString = null;

        try {
            appRelease = ApkUtils.readBuildPropertiesFromApk(_apkFile);
        }
        catch (Exception e) {
            DeveloperTools.logE(errorString, e);
            // The parse failure's own message is appended to the unexpected-error prefix.
            errorString = TextResource.IssuesPage_unexpectedErrorApk + e.getMessage();
            throw new Exception(errorString);
        }

        DeveloperTools.logD("Parsed app release info: " + appRelease);

        if (appRelease == null) {
            errorString = TextResource.IssuesPage_noAppRelease;
        }
        else {
            String appInfoPackageName = appRelease.packageName;
            if (!_app.identifierEquals(appInfoPackageName)) {
                // Formatted with the APK's package name first and the app's display bundle id
                // second.
                errorString = String.format(TextResource.IssuesPage_packageNotMatching, appInfoPackageName, _app.getBundleIdForDisplay());
            }
            else if (!ApkUtils.isSigned(_apkFile)) {
                errorString = TextResource.IssuesPage_apkUnsigned;
            }
        }

        if (errorString == null) {
            return appRelease;
        }
        else {
            throw new Exception(errorString);
        }
    }

}
