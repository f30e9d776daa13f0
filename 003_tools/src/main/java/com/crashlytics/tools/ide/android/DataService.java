/*
 * Fetches app icons by URL and the app list, delivering each result through a callback.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.tools.utils.Callback;

import java.awt.Image;
import java.net.URL;
import java.util.List;

public interface DataService {
    void getIcon(URL iconUrl, Callback<Image> callback);

    void getApps(Callback<List<App>> callback);
}
