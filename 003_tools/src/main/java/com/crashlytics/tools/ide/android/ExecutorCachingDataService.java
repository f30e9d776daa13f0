/*
 * Runs icon and app-list lookups on a cached thread pool and hands each result to a callback on a
 * pool thread. Icons are cached per URL for the life of the instance, while app lists are fetched
 * anew on every call.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.NamedThreadBuilder;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ExecutorCachingDataService implements DataService {

  WebApi _api;
  ExecutorService _executor;
  /**
   * Only decoded images are stored, so a failed URL is retried next time; two tasks for one URL
   * can both miss and both read.
   */
  Map<URL, Image> _iconsPerURL = new ConcurrentHashMap<URL, Image>();

  public ExecutorCachingDataService(WebApi api) {
    this._api = api;
    _executor = Executors.newCachedThreadPool(new NamedThreadBuilder("Caching Service"));
  }

  public void getIcon(final URL url, final Callback<Image> callback) {
    _executor.submit(new Runnable() {
      public void run() {
        Image image = _iconsPerURL.get(url);
        if (image == null) {
          try {
            // Yields null when no reader can decode the data; that null, like the one left by an
            // IOException, is still passed to the callback.
            image = ImageIO.read(url);
          } catch (IOException e) {
            DeveloperTools.logE("Could not get image from " + url, e);
          }
          // ConcurrentHashMap rejects null values, so only a successful read is stored.
          if (image != null) {
            _iconsPerURL.put(url, image);
          }
        }
        callback.call(image);
      }
    });
  }

  public void shutdown() {
    _executor.shutdown();
  }

  public void getApps(final Callback<List<App>> callback) {
    _executor.submit(new Runnable() {
      public void run() {
        // The callback runs only on success; on either failure it is never called.
        try {
          List<App> apps = _api.getApps(false);
          callback.call(apps);
        } catch (IOException e) {
          DeveloperTools.logW("Crashlytics was unable to read apps", e);
        } catch (AuthenticationException e) {
          DeveloperTools.logW("Crashlytics authentication failed.", e);
        }
      }
    });
  }

}
