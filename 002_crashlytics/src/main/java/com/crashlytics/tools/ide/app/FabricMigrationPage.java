/*
 * Shows a full-window page with the large ribbon, the logo, a spinner and a "Downloading new
 * plugin ..." label, each placed at absolute coordinates and centred horizontally, each one below
 * the previous. transitionToThisPage slides from the current page to this one and supplies a
 * next-page provider that slides back to the page it came from. onClickNext hands control to
 * whichever provider the page was built with, and dispose releases the spinner.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.AnimationLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.util.MathUtil;

import java.awt.Font;
import java.awt.Point;
import java.util.EnumSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class FabricMigrationPage extends AppPage
{
  //==============================================================================================
  // Static Variables
  //==============================================================================================

  private static final String DOWNLOADING_UPGRADE_TEXT = "Downloading new plugin ...";

  /**
   * Both icons load when the class initialises, because the position constants below are computed
   * from their sizes.
   */
  private static final ImageIcon IMG_RIBBON = Resources.createIcon(
    "resources/images/image.ribbon-large.png");

  private static final ImageIcon IMG_LOGO = Resources.createIcon(
    "resources/images/image.logo-text.png");

  /**
   * The ribbon is centred horizontally; its vertical position comes from MathUtil.weightedAlign
   * with a 0.27 weight on the app height.
   */
  private static final Point RIBBON_POSITION = new Point(
    MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_RIBBON.getIconWidth()),
    MathUtil.weightedAlign(UiConstants.APP_HEIGHT, IMG_RIBBON.getIconHeight(), 0.27));

  /**
   * The logo's top sits 5 px below the ribbon's bottom when Fabric is enabled, and otherwise 15 px
   * above it, overlapping. For a ribbon at y 100 with height 60 the logo's y is 165 or 145.
   */
  private static final Point LOGO_POSITION = new Point(
    MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_LOGO.getIconWidth()),
    (int)RIBBON_POSITION.getY() + IMG_RIBBON.getIconHeight() + (PluginProperties.isFabricEnabled() ? 5 : -15));

  private static final Font INTRO_FONT = UiConstants.INTRO_FONT;

  /**
   * The vertical gap used both between logo and spinner and between spinner and label.
   */
  private static final int MIGRATION_PADDING = 20;

  //==============================================================================================
  // Instance Variables
  //==============================================================================================

  private final AppPageProvider _nextPageProvider;

  //==============================================================================================
  // Constructor
  //==============================================================================================

  public static void transitionToThisPage(AppPage currentPage)
  {
    // The anonymous provider ignores the window and previousPage arguments and always transitions
    // back to the page that called this method.
    currentPage.getTransitionHandler(PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL).transition(
      new FabricMigrationPage(currentPage.getCrashlyticsWindow(),
        new AppPageProvider()
        {
          @Override
          public void requestTransition(AppWindow window, AppPage previousPage,
            PageTransitionHandler pageHandler)
          {
            pageHandler.transition(currentPage);
          }
        }));
  }

  public FabricMigrationPage(AppWindow window, AppPageProvider nextPageProvider)
  {
    // ID is a static field declared further down; it is already set when the class initialises,
    // before any constructor runs. The empty config set means no PageConfig options are requested.
    super(window, ID, EnumSet.noneOf(PageConfig.class));

    addStaticImage(IMG_RIBBON, RIBBON_POSITION);

    addStaticImage(IMG_LOGO, LOGO_POSITION);

    _nextPageProvider = nextPageProvider;

    // Attach & position the spinner under the logo
    _spinner = AnimationLabel.createAnimationLabel(UiConstants.ANIM_SPINNER);
    // The size must be set before the location, because the centring below reads
    // _spinner.getWidth().
    _spinner.setSize(48, 48);
    // The spinner is centred horizontally, MIGRATION_PADDING px below the bottom of the logo.
    _spinner.setLocation(new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH, _spinner.getWidth()),
      (int)LOGO_POSITION.getY() + IMG_LOGO.getIconHeight() + MIGRATION_PADDING));

    add(_spinner);

    // Attach & position the information label
    JLabel informationLabel = new JLabel(UiUtils.toHtml(DOWNLOADING_UPGRADE_TEXT, "left")) {{
      // The double-brace initialiser sizes the label to its preferred size, which absolute
      // positioning requires.
      setFont(INTRO_FONT);
      setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      setSize(getPreferredSize().width, getPreferredSize().height);
    }};
    // The label is centred using its preferred width and placed MIGRATION_PADDING px below the
    // spinner.
    informationLabel.setLocation(
      MathUtil.middleAlign(UiConstants.APP_WIDTH, informationLabel.getPreferredSize().width),
      _spinner.getY() + _spinner.getHeight() + MIGRATION_PADDING);

    add(informationLabel);
  }

  //==============================================================================================
  // Instance Methods - AppPage Methods
  //==============================================================================================

  @Override
  public void dispose()
  {
    // Releases the spinner created in the constructor.
    _spinner.dispose();
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void onClickNext()
  {
    // Delegates to the provider; with the provider from transitionToThisPage this slides back to
    // the page shown before.
    _nextPageProvider.requestTransition(getCrashlyticsWindow(), this,
      getTransitionHandler(PageAnimator.Type.SLIDE,
        PageAnimator.Direction.NORMAL));
  }

  /**
   * Reports the page as interruptable, whereas FeatureSelectionPage returns false.
   */
  @Override
  public boolean isInterruptable()
  {
    return true;
  }

  //==============================================================================================
  // Static Constants
  //==============================================================================================

  public static final String ID = "FabricMigrationPage";

  //==============================================================================================
  // Instance Variables
  //==============================================================================================

  private final AnimationLabel _spinner;

}
