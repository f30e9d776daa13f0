/*
 * Checks in the background whether the beta distribution flag of the app's organization has
 * flipped. It first compares freshly fetched enrollments with the organization's local ones. Only
 * when they differ does it fetch the app again and compare the old and new flags. The result is
 * the previous flag when it flipped and absent otherwise. done calls onBetaEnrollmentChanged only
 * for a present result, and onBetaEnrollmentChangeFailed with the cause on failure.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * This worker requests the enrollments of the app's organization, and if the beta
 * distribution state has changed, calls the stored listener
 *
 */
public class RetrieveBetaEnrollmentWorker extends SwingWorker<Optional<Boolean>,Void> {


  
  private final BetaEnrollmentListener _listener;
  private final App _app;

  
  public RetrieveBetaEnrollmentWorker(App app, BetaEnrollmentListener listener) {
    _app = app;
    _listener = listener;
  }

  @Override
  public void done() {
    try {
      Optional<Boolean> maybeBetaEnrolled = get();
      // Absent means no change, so no callback is made at all.
      if (maybeBetaEnrolled.isPresent()) {
        _listener.onBetaEnrollmentChanged(_app, maybeBetaEnrolled.get());
      }
    } catch (InterruptedException e) {
      DeveloperTools.logE("Crashlytics was interrupted during beta enrollment check.", e);
    } catch (CancellationException e) {
      DeveloperTools.logW("Crashlytics encountered an interruption", e);
    } catch (ExecutionException e) {
      Throwable t = e.getCause();
      // The log gets the wrapping exception, while the listener below gets its cause.
      DeveloperTools.logE("Crashlytics failed to request enrollments for Organization: " + _app.getOrganization(), e);
      _listener.onBetaEnrollmentChangeFailed(t);
    }
  }
  

  @Override
  public Optional<Boolean> doInBackground() throws IOException, AuthenticationException {
    DeveloperTools.logD("Performing enrollments poll request");

    Organization organization = _app.getOrganization();

    WebApi webApi = DeveloperTools.getWebApi();
    Map<String, Object> freshEnrollments = webApi.getEnrollments(organization);

    DeveloperTools.logD("Enrollments from web: " + freshEnrollments);
    DeveloperTools.logD("Enrollments from local org: " + organization.getEnrollments());

    // Equal enrollments skip the second request entirely.
    if (!organization.enrollmentsEqual(freshEnrollments) ) {
        DeveloperTools.logD("Org enrollments have changed. Refreshing app/org info");

        // Read from the local organization before the refresh, so it holds the old value.
        boolean wasEnrolled = organization.isBetaDistibutionEnabled();
        DeveloperTools.logD("Current app beta distribution enabled: " + wasEnrolled);

        // Refresh web info
        App refreshedApp = webApi.getApp(_app.getBundleIdForDisplay(), true);
        boolean newBetaEnabledValue = refreshedApp.getOrganization().isBetaDistibutionEnabled();
        DeveloperTools.logD("Refreshed app beta distribution enabled: " + newBetaEnabledValue);

        if(wasEnrolled != newBetaEnabledValue) {
            DeveloperTools.logD("Beta distribution enrollment has changed. Redisplaying page.");
            // Carries the old value: if beta was just enabled, false is returned and passed to the
            // listener as wereEnrolled.
            return Optional.of(wasEnrolled);
        }
    }
    DeveloperTools.logD("Completed enrollments poll request");
    return Optional.absent();
  }
  
  public static interface BetaEnrollmentListener {
    public void onBetaEnrollmentChanged(App app, boolean wereEnrolled);

    public void onBetaEnrollmentChangeFailed(Throwable throwable);
  }

}
