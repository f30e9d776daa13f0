/*
 * Callback that receives the App the user picked from a list.
 */
package com.crashlytics.swing;

import com.crashlytics.api.App;

public interface AppSelectionListener {

    void onAppSelected(App app);

}
