/*
 * A DirectionsPage with the "ProguardConfiguration" id that passes on the manual code changes,
 * with instructions to add them to a Proguard configuration or skip this step.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.CodeChange;

import java.util.List;

public class ProguardDirectionsPage extends DirectionsPage {

  private static final String ID = "ProguardConfiguration";

  public ProguardDirectionsPage(AppPage backPage, List<CodeChange> manualChanges, AppPageProvider nextPageProvider) {
    super(ID, backPage, manualChanges, nextPageProvider);
    setTitleText("Configure\nProguard");
  }

  @Override
  protected String getInstructionsText() {
    return "If you use Proguard, add the following\n" + "lines to your configuration. Otherwise,\n"
        + "you can safely skip this step.";
  }
}
