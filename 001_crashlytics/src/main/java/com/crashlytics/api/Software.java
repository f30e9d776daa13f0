/*
 * Holds a downloadable item's bundle id, latest version and download URL. fromJson fills it
 * through Gson, which maps the snake_case JSON keys named in @SerializedName onto the fields.
 */
package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A downloadable piece of software (plugin or SDK) and its latest version.
 */
public class Software {

  @SerializedName("bundle_id")
  private final String _bundleId;
  @SerializedName("latest_version")
  private final String _latestVersion;
  @SerializedName("download_url")
  private final String _downloadUrl;

  public Software(String bundleId, String latestVersion, String downloadUrl) {
    _bundleId = bundleId;
    _latestVersion = latestVersion;
    _downloadUrl = downloadUrl;
  }

  /**
   * Gives Gson a no-arg constructor; any key the JSON lacks leaves its field null.
   */
  public Software() {
    this(null, null, null);
  }

  public static Software fromJson(String json) {
    return new Gson().fromJson(json, Software.class);
  }

  public String getBundleId() {
    return _bundleId;
  }

  public String getLatestVersion() {
    return _latestVersion;
  }

  public String getDownloadUrl() {
    return _downloadUrl;
  }

  @Override
  public String toString() {
    // Null fields print as "null", so an empty object gives "null null at null".
    return _bundleId + " " + _latestVersion + " at " + _downloadUrl;
  }
}
