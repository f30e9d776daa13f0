package com.crashlytics.tools.ide.app;

/**
 * Handles transitions between pages.
 *
 *
 */
public interface PageTransitionHandler {

  /**
   * Switches to the specified page.
   *
   * @param page The page to transition to
   */
  void transition(AppPage page);

}
