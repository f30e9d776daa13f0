/*
 * Downloads the app's release summaries using its organization's API key and build secret. done
 * then hands the list, or the failure cause, to a BetaDistributionsListener. Interruption and
 * cancellation are only logged, so the listener hears nothing in those cases.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker that downloads the latest release summaries of the app from the server
 * and passes them to the listener.
 */
public class RetrieveBetaDistributionsWorker extends SwingWorker<List<ReleaseSummary>, Void> {

    public static interface BetaDistributionsListener {
        void distributionsUpdated(List<ReleaseSummary> releaseSummaries);
        void onBetaDistributionFailed(Throwable t);
    }

    private final App _app;
    private final BetaDistributionsListener _listener;

    public RetrieveBetaDistributionsWorker(App app, BetaDistributionsListener listener) {
        _app = app;
        _listener = listener;
    }


    @Override
    public void done() {
        try {
            List<ReleaseSummary> releaseSummaries = get();
            // done runs on the event dispatch thread, so the listener receives the list there.
            _listener.distributionsUpdated(releaseSummaries);
        } catch (InterruptedException e) {
            DeveloperTools.logW("Crashlytics encountered an interruption", e);
        } catch (CancellationException e) {
            DeveloperTools.logW("Crashlytics encountered an cancellation", e);
        } catch (ExecutionException e) {
            // The cause is the IOException or AuthenticationException from doInBackground. It is
            // passed unwrapped so the listener can test its type.
            Throwable t = e.getCause();
            // TODO: Add better error messaging here. and add some kind of notification to the user
            DeveloperTools.logE(new StringBuilder().append("Unable to get issues for").append(_app.getName()).toString(), t);

            _listener.onBetaDistributionFailed(t);
        }
    }

    @Override
    protected List<ReleaseSummary> doInBackground() throws IOException, AuthenticationException {
        DeveloperTools.logD("Performing distributions poll request");

        String apiKey = _app.getOrganization().getApiKey();
        String buildSecret = _app.getOrganization().getBuildSecret();
        // This blocking network call runs on the background thread and never in done.
        List<ReleaseSummary> summaries = DeveloperTools.getWebApi().getReleaseSummaries(apiKey, buildSecret);

        DeveloperTools.logD("Completed distributions poll.");
        return summaries;
    }

}
