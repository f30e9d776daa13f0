/*
 * A DirectionsPage with the public id "Directions" that passes on the manual code changes and the
 * next-page provider, titled for setting up views, with a one-line instruction.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.CodeChange;

import java.util.List;

public class ViewDirectionsPage extends DirectionsPage {
  public static final String ID = "Directions";

  public ViewDirectionsPage(AppPage backPage, List<CodeChange> manualChanges, AppPageProvider nextPageProvider) {
    super(ID, backPage, manualChanges, nextPageProvider);
    setTitleText("Set Up the Views\nin your project");
  }

  @Override
  protected String getInstructionsText() {
    return "Make the following changes to your views:";
  }
}
