/*
 * Callback asked to pick a page and pass it to a transition handler.
 */
package com.crashlytics.tools.ide.app;

public interface AppPageProvider {

	void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler handler);
}
