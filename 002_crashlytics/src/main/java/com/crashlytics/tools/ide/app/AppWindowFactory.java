/*
 * Creates an AppWindow for the given IDE and delivers it through the callback instead of a return
 * value.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.Callback;

public interface AppWindowFactory {
    public void createWindow(Callback<AppWindow> appWindowListener, AndroidIde ide);
}
