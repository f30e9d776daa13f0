package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.IOException;

/**
 * Keeps a cached SDK jar per API key and copies it into projects.
 */
public interface SDKManager {
  /**
   * Replaces the project SDK with the cached one when the cached one is newer; true if replaced.
   */
  boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException;

  /**
   * Downloads the latest SDK for the API key into the cache; true if a new jar was downloaded.
   */
  boolean updateCachedSDK(WebApi api, String apiKey) throws IOException;

  boolean isSdkAvailable(String apiKey);

  /**
   * The manager must not be used after this; ThreadedSDKManager stops its worker thread here.
   */
  void dispose();
}
