/*
 * Drives the Beta pane of an IssuesPage. While the pane is shown and the app's organization has
 * beta distribution enabled, it polls release summaries every two minutes; it also parses each
 * selected APK. Both kinds of work run on the shared scheduled executor. Worker results come back
 * through the two listener interfaces it implements and are forwarded to the IssuesPage and to the
 * BetaListener stored by onBetaPaneShown. It holds at most one polling future and one APK future,
 * and a new request cancels the held one first.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.ide.app.IssuesPage;
import com.google.common.base.Optional;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BetaController implements ParseBetaApkWorker.BetaApkSelectionListener,
        RetrieveBetaDistributionsWorker.BetaDistributionsListener {

    /**
     * Two minutes, which is 120000 ms, measured between the starts of successive polls.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    private final IssuesPage _appPage;

    private ScheduledFuture<?> _maybeDistributionsPollingFuture;

    private Future<?> _maybeApkSelectionFuture;

    private final ScheduledExecutorService _asyncExecutor;

    /**
     * Stays null until onBetaPaneShown, so the callbacks that use it need that call first.
     */
    private BetaListener _listener;

    public BetaController(ScheduledExecutorService executor, IssuesPage page) {
        _asyncExecutor = executor;
        _appPage = page;
        _listener = null;
    }

    public void onBetaPaneShown(BetaListener betaListener, final App app) {
        _listener = betaListener;

        // Ensure that we don't have an existing polling future running
        if (_maybeDistributionsPollingFuture != null) {
            // cancel(false) stops later runs but lets a poll already in progress finish, so its
            // result may still arrive.
            _maybeDistributionsPollingFuture.cancel(false);
            _maybeDistributionsPollingFuture = null;
        }

        // Without beta distribution no polling starts, and any earlier polling stays stopped by
        // the cancel above.
        if (app.getOrganization().isBetaDistibutionEnabled()) {
            // An initial delay of 0 makes the first poll run right away. A SwingWorker runs only
            // once, so each poll runs a new worker.
            _maybeDistributionsPollingFuture = _asyncExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // run() executes doInBackground on this executor thread. SwingWorker then
                    // calls done on the event dispatch thread, and done calls back
                    // distributionsUpdated or onBetaDistributionFailed here.
                    new RetrieveBetaDistributionsWorker(app, BetaController.this).run();
                }
            }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    public void onBetaPaneHidden() {
        // Ensure that we don't have an existing polling future running
        if (_maybeDistributionsPollingFuture != null) {
            _maybeDistributionsPollingFuture.cancel(false);
            _maybeDistributionsPollingFuture = null;
        }
    }

    @Override
    public void distributionsUpdated(List<ReleaseSummary> releaseSummaries) {
        _listener.distributionsUpdated(releaseSummaries);
    }

    @Override
    public void onBetaDistributionFailed(Throwable t) {
        // Only authentication failures reach the page. Other poll failures are dropped, and the
        // next scheduled poll still runs.
        if (t instanceof AuthenticationException) {
            onUnauthenticated();
        }
    }

    private void onUnauthenticated() {
        _appPage.onUnauthenticated();
    }

    @Override
    public void onError(Optional<String> errorMessage) {
        // Clears the drop UI state before reporting, as onApkParsed does on success.
        _listener.setHandlingDropUiState(false);
        _appPage.onError();
        _listener.showError(errorMessage);
    }

    public void onApkError(Throwable t) {
        _appPage.onError();
        _listener.showApkError(t);
    }

    public void onReleaseSummarySelected(ReleaseSummary releaseSummary) {
        _appPage.onReleaseSummarySelected(releaseSummary);
    }

    public void onHandlingDropUiStateChanged(Component dropHandlerComponent, boolean isHandlingDrop) {
        _appPage.onHandlingDropUiStateChanged(dropHandlerComponent, isHandlingDrop);
    }

    public void onApkUploading() {
        _appPage.onApkUploading();
    }

    @Override
    public void onApkParsed(AppRelease appRelease, File apkFile) {
        _listener.setHandlingDropUiState(false);
        _appPage.onApkParsed(appRelease, apkFile);
    }

    public void onApkSelected(App app, File apkFile) {
        // Ensure that we don't have an existing apk selection future running
        if (_maybeApkSelectionFuture != null) {
            // If the earlier parse has not started, it never runs and so never reports; one
            // already running is not interrupted.
            _maybeApkSelectionFuture.cancel(false);
            _maybeApkSelectionFuture = null;
        }

        _maybeApkSelectionFuture = _asyncExecutor.submit(new ParseBetaApkWorker(this, app, apkFile));
    }

    public static interface BetaListener {
        void distributionsUpdated(Iterable<ReleaseSummary> releaseSummaries);
        void setHandlingDropUiState(boolean isHandlingDrop);
        void showError(Optional<String> errorMessage);
        void showApkError(Throwable t);
    }

}
