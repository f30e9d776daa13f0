/*
 * Builds a kit's feature selection page, with the title picked by artifact: MOPUB_KIT and
 * TWITTER_KIT have their own TextResource titles.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.FeatureSelectionPage;
import com.crashlytics.tools.ide.app.TextResource;

public class FeatureSelectionController {
  public static FeatureSelectionPage getFeatureSelectionPage(AppPage backPage,
      Kit kit,
      FeatureSelectionPage.FeatureSelectionHandler handler) {
    String pageTitle;
    // The checks run in order, and the first kit that is the same artifact sets the title.
    if (OnboardingConstants.MOPUB_KIT.isSameArtifact(kit)) {
      pageTitle = TextResource.MoPubAdPickerPage_title;
    } else if (OnboardingConstants.TWITTER_KIT.isSameArtifact(kit)) {
      pageTitle = TextResource.TwitterFeatureSelecttionPage_title;
    } else {
      // Any other kit gets an empty title, not null.
      pageTitle = "";
    }
    return new FeatureSelectionPage(backPage, handler, pageTitle, kit.getFeatures());
  }
}
