package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.Kit;

public interface TermsController {
  /** Do the things involved in accepting the Terms. */
  public void acceptTerms(Kit kit);
  /**
   * Returns whether the terms for the given kit are in an accepted state.
   */
  public boolean checkTerms(Kit kit);
  
  /** Do things as needed after the Terms are accepted for eventual transition to 'nextPageProvider'. */
  public void termsAccepted(AppPageProvider nextPageProvider, Kit kit);
}
