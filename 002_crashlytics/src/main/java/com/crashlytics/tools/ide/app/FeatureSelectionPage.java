/*
 * Shows a page with a back button and a list of features. The page registers itself as the
 * FeatureSelectionView's action, so a click on a row's Select button lands in onSelected.
 * onSelected records the feature and forwards it, with the window, this page and a transition
 * handler, to the FeatureSelectionHandler, which decides what happens next.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.Feature;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.EnumSet;

public class FeatureSelectionPage
    extends AppPage.BackButtonAppPage
    implements FeatureSelectionView.FeatureSelectionAction
{
  //==============================================================================================
  // Interface
  //==============================================================================================

  public interface FeatureSelectionHandler
  {
    //------------------------------------------------------------------------------------------
    // Interface Methods
    //------------------------------------------------------------------------------------------

    public abstract void featureSelected( AppWindow window,
                                          AppPage currentPage,
                                          PageTransitionHandler pageHandler,
                                          Optional<Feature> selectedFeature );
  }

  //==============================================================================================
  // Instance Variables
  //==============================================================================================

  private final FeatureSelectionHandler _handler;

  /**
   * Null until the first selection; afterwards it holds the most recently selected feature.
   */
  private Optional<Feature> _selectedFeature;

  //==============================================================================================
  // Constructor
  //==============================================================================================

  public FeatureSelectionPage(AppPage back, FeatureSelectionHandler handler, String title, Collection<Feature> features)
  {
    // Requests the back button and the small ribbon for this page.
    super(back, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));
    setTitleText(title);

    _handler = handler;

    // Only the view's scroll pane is added to the page; the view itself sits inside that pane.
    FeatureSelectionView selector = new FeatureSelectionView(features, this);
    add(selector.getScrollableView());
  }

  //==============================================================================================
  // Instance Methods
  //==============================================================================================

  //----------------------------------------------------------------------------------------------
  // AppPage Methods
  //----------------------------------------------------------------------------------------------

  @Override
  public void onSelected(Feature feature)
  {
    // The feature is wrapped with Optional.of, so the handler here always receives a present
    // value.
    _selectedFeature = Optional.of(feature);
    // Uses the page's default transition handler; the handler chooses the target page.
    _handler.featureSelected(getCrashlyticsWindow(), this, getTransitionHandler(), _selectedFeature);
  }

  @Override
  public boolean isInterruptable()
  {
    // Reports the page as not interruptable.
    return false;
  }

  //==============================================================================================
  // Static Constants
  //==============================================================================================

  public static final String ID = "FeatureSelectionPage";
}
