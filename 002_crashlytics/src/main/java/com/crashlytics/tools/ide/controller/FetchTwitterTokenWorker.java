/*
 * Fetches, off the Swing event thread, a Twitter token for an organization when the kit is the
 * Twitter or Digits kit. Any other kit yields an absent result without a web call, and an absent
 * token becomes an AuthenticationException, which get() rethrows wrapped in an ExecutionException.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Optional;

import javax.swing.SwingWorker;

public class FetchTwitterTokenWorker extends SwingWorker<Optional<KitAccount>, Void> {
  private final Organization _organization;
  private final Kit _kit;

  public FetchTwitterTokenWorker(Organization organization, Kit kit) {
    _organization = organization;
    _kit = kit;
  }

  @Override
  protected Optional<KitAccount> doInBackground() throws AuthenticationException {
    // Only these two artifacts need the token, so other kits skip the web request entirely.
    if (OnboardingConstants.TWITTER_KIT.isSameArtifact(_kit) || OnboardingConstants.DIGITS_KIT.isSameArtifact(_kit)) {
      Optional<KitAccount> token = DeveloperTools.getWebApi().getTwitterToken(_organization);
      if (token.isPresent()) {
        return token;
      } else {
        // An empty token is treated as a failure, so callers never receive absent for a Twitter or
        // Digits kit.
        throw new AuthenticationException("Crashlytics could not retrieve twitter token.");
      }
    }
    return Optional.absent();
  }
}
