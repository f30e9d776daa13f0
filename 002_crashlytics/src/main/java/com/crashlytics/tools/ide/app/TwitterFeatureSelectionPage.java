/*
 * Offers three Twitter features as selectable tiles and forwards the chosen one into onboarding,
 * together with the app credentials handed in by the previous page. The constructor builds one
 * Feature per TwitterFeature, gives every tile a single SelectionAction, and adds the
 * FeatureSelectionView. A pick calls showFeaturePage. It wraps the feature in a Kit.Feature and
 * passes it to OnboardPage.requestTransition with a slide animation, along with the stored IDE,
 * project, organization, kit and _twitterAppDetail.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.Organization;
import com.crashlytics.api.TwitterToken;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.TwitterFeature;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class TwitterFeatureSelectionPage extends AppPage.BackButtonAppPage{

    private static final String ID = "TwitterFeatureSelectionPage";

    private final AndroidIde _ide;
    private final IdeProject _project;
    private final Organization _organization;
    private final Kit _kit;
    /**
     * Credentials from TwitterAppSetupPage, carried unchanged to the onboarding transition; may be
     * absent when the caller has none.
     */
    private final Optional<TwitterToken> _twitterAppDetail;


    public TwitterFeatureSelectionPage(AppPage back, AndroidIde ide, IdeProject project,
            Organization organization, Kit kit, Optional<TwitterToken> twitterAppDetail) {
        // Unlike the setup page there is no Next button: moving on happens only through a tile's
        // selection callback.
        super(back, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON, AppPage.PageConfig.SMALL_RIBBON));
        _ide = ide;
        _project = project;
        _organization = organization;
        _kit = kit;
        _twitterAppDetail = twitterAppDetail;

        setTitleText("Select your Twitter feature");

        FeatureSelectionView.Feature.SelectionAction<TwitterFeature> showFeaturePageAction = new FeatureSelectionView.Feature.SelectionAction<TwitterFeature>() {

            @Override
            public void onSelected(FeatureSelectionView.Feature<TwitterFeature> feature) {
                showFeaturePage(feature);
            }
        };

        // Each tile passes the same developer-site link as its fifth argument, where the ad picker
        // passes an empty string.
        FeatureSelectionView.Feature<TwitterFeature> digits = new FeatureSelectionView.Feature<>(TwitterFeature.Digits,
                "resources/images/feature.digits.logo.small.png", "Use Digits",
                "Add phone number signup and login to your app with just a few lines of code.",
                "https://dev.twitter.com", showFeaturePageAction);
        FeatureSelectionView.Feature<TwitterFeature> embedTweet = new FeatureSelectionView.Feature<>(TwitterFeature.EmbedTweet,
                "resources/images/feature.embed-tweet.logo.small.png", "Embed Tweets",
                "Embed tweets in your app with just a few lines of code.",
                "https://dev.twitter.com", showFeaturePageAction);
        FeatureSelectionView.Feature<TwitterFeature> twitterSignIn = new FeatureSelectionView.Feature<>(TwitterFeature.TwitterSignIn,
                "resources/images/feature.twitter-sign-in.logo.small.png", "Log in with Twitter",
                "Let your users sign in with their Twitter accounts using single-sign-in to enable full access to the Twitter API.",
                "https://dev.twitter.com", showFeaturePageAction);

        // The features are handed to the view in list order: Digits, Embed Tweets, Log in with
        // Twitter.
        List<FeatureSelectionView.Feature<TwitterFeature>> issues = Arrays.asList(digits, embedTweet, twitterSignIn);

        FeatureSelectionView<TwitterFeature> selector = new FeatureSelectionView<>(issues);
        add(selector.getScrollableView());
    }

    private void showFeaturePage(FeatureSelectionView.Feature<TwitterFeature> feature) {
        // Passes _twitterAppDetail as given, so an absent Optional from the caller reaches the
        // onboarding page still absent.
        OnboardPage.requestTransition(this, _project,
                _organization, _kit, Optional.of(new Kit.Feature(feature.feature)), _ide,
                OnboardingConstants.FABRIC_REPOSITORY, _twitterAppDetail, true,
                getTransitionHandler(PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL));
    }

    /**
     * Don't interrupt the user if they're in the middle of onboarding.
     */
    @Override
    public boolean isInterruptable() {
        return false;
    }
}
