/*
 * Pane notified when shown for an App, when hidden, and when disposed.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;

public interface AppPane {

	public void paneShown(App app);
	public void paneHidden();

	public void dispose();

}
