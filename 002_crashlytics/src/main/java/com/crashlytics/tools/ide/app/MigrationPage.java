/*
 * Builds a fixed migration screen out of four static images and moves to the next page when Next
 * is clicked. The constructor places each image using coordinates derived from the app width and
 * the icon sizes. Next is the only button, and clicking it hands the window and this page to the
 * supplied provider.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.util.MathUtil;

import java.awt.Point;
import java.util.EnumSet;

import javax.swing.ImageIcon;

/**
 * Page showing the move from Crashlytics to Fabric.
 */
public class MigrationPage extends AppPage {

  public static final String ID = "Migration";


  private static final ImageIcon ICON_CRASHLYTICS =
      Resources.createIcon("resources/images/migration_crashicon-white.png");

  private static final ImageIcon ICON_ARROW =
      Resources.createIcon("resources/images/migration_arrow.png");

  private static final ImageIcon ICON_FABRIC =
      Resources.createIcon("resources/images/migration_fabric.png");

  private static final ImageIcon ICON_TEXT =
      Resources.createIcon("resources/images/migration_text.png");


  private final AppPageProvider _nextPageProvider;


  /**
   * Creates a {@code MigrationPage}.
   *
   * @param window The Crashlytics window instance
   * @param nextPageProvider The provider for the next page
   */
  public MigrationPage(AppWindow window, AppPageProvider nextPageProvider) {
    // Only the Next button is configured, so this page offers no way back.
    super(window, ID, EnumSet.of(PageConfig.NEXT_BUTTON));

    _nextPageProvider = nextPageProvider;

    setShowBackgroundPattern(true);

    // Images are added back-to-front: the words first, then the logos and the arrow.

    final Point wordsLocation =
        new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH,
            ICON_TEXT.getIconWidth()),
            UiConstants.APP_Y + 242);
    // Centered horizontally with middleAlign; every later position is derived from this point or
    // from the centered arrow.
    addStaticImage(ICON_TEXT, wordsLocation);

    final Point crashlyticsLocation =
        new Point(wordsLocation.x,
            UiConstants.APP_Y + 72);
    // Shares the words' left edge, so the logo lines up with the start of the text.
    addStaticImage(ICON_CRASHLYTICS, crashlyticsLocation);

    final Point rightArrowLocation =
        new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH,
            ICON_ARROW.getIconWidth()),
            crashlyticsLocation.y +
                (ICON_CRASHLYTICS.getIconHeight() - ICON_ARROW.getIconHeight()) / 2);
    addStaticImage(ICON_ARROW, rightArrowLocation);

    final Point fabricLocation =
        new Point(UiConstants.APP_WIDTH - ICON_FABRIC.getIconWidth() - wordsLocation.x,
            crashlyticsLocation.y);
    addStaticImage(ICON_FABRIC, fabricLocation);
  }

  @Override
  public void onClickNext() {
    _nextPageProvider.requestTransition(
        getCrashlyticsWindow(), this, getTransitionHandler());
  }

  @Override
  public boolean isInterruptable() {
    return true;
  }
}
