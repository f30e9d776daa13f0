/*
 * Shows a page offering three ad formats as selectable tiles, and forwards the picked one into the
 * onboarding flow. The constructor builds one Feature per MoPubAdType, gives every tile the same
 * SelectionAction, and adds the resulting FeatureSelectionView. A selection calls showFeaturePage.
 * That method wraps the chosen type in a Kit.Feature and hands it to OnboardPage.requestTransition
 * with a slide animation, along with the IDE, project, organization and kit stored at
 * construction.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.Organization;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.MoPubAdType;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class MoPubAdPickerPage extends AppPage.BackButtonAppPage {

	public static final String ID = "MoPubAdPicker";

	private final AndroidIde _ide;
	private final IdeProject _project;
	private final Organization _organization;
	private final Kit _kit;

	public MoPubAdPickerPage(AppPage back, AndroidIde ide, IdeProject project, Organization organization, Kit kit) {
		super(back, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON, AppPage.PageConfig.SMALL_RIBBON));

		_ide = ide;
		_project = project;
		_organization = organization;
		_kit = kit;

		setTitleText("Pick your ad format");

		// One shared callback serves all three tiles and only forwards the clicked Feature, so the
		// picked ad type travels in the Feature's own type value.
		FeatureSelectionView.Feature.SelectionAction<MoPubAdType> showFeaturePageAction = new FeatureSelectionView.Feature.SelectionAction<MoPubAdType>() {

			@Override
			public void onSelected(FeatureSelectionView.Feature<MoPubAdType> feature) {
				showFeaturePage(feature);
			}
		};

		FeatureSelectionView.Feature<MoPubAdType> nativeAd = new FeatureSelectionView.Feature<>(MoPubAdType.Native,
				"resources/images/ad.native.png", "Native",
				"Display native ads in your app.",
				"", showFeaturePageAction);
		FeatureSelectionView.Feature<MoPubAdType> banner = new FeatureSelectionView.Feature<>(MoPubAdType.Banner,
				"resources/images/ad.banner.png", "Banner",
				"Display a banner ad in your app.",
				"", showFeaturePageAction);
		// Labelled Fullscreen but carries the Interstitial type, and that type is what reaches the
		// onboarding step.
		FeatureSelectionView.Feature<MoPubAdType> fullscreen = new FeatureSelectionView.Feature<>(MoPubAdType.Interstitial,
				"resources/images/ad.interstitial.png", "Fullscreen",
				"Display a fullscreen ad<br>in your app.",
				"", showFeaturePageAction);

		List<FeatureSelectionView.Feature<MoPubAdType>> adTypes = Arrays.asList(nativeAd, banner, fullscreen);

		FeatureSelectionView<MoPubAdType> selector = new FeatureSelectionView<>(adTypes);
		add(selector.getScrollableView());

	}

	private void showFeaturePage(FeatureSelectionView.Feature<MoPubAdType> feature) {
		// Optional.absent() fills the slot where the Twitter feature page passes its app
		// credentials, since no credentials are collected for ad formats.
		OnboardPage.requestTransition(this, _project,
				_organization, _kit, Optional.of(new Kit.Feature((MoPubAdType) feature.feature)),
				_ide, OnboardingConstants.FABRIC_REPOSITORY, Optional.absent(), true, getTransitionHandler(PageAnimator.Type.SLIDE,
						PageAnimator.Direction.NORMAL));
	}

	/**
	 * Don't interrupt the user if they're in the middle of onboarding.
	 */
	@Override
	public boolean isInterruptable() {
		return false;
	}
}
