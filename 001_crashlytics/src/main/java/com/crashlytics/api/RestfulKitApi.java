/*
 * Reads the kit catalog from the v3 Android kits endpoint under a configurable base URL. Each
 * lookup issues a GET through the shared WebApi. An absent response stays absent, while a present
 * JSON body is turned into the matching model type. An AuthenticationException from these GETs is
 * logged and rethrown as IllegalStateException, so callers only handle IOException.
 * downloadKitReleaseNotes builds on getKitRelease and fetches that release's notes URL into a
 * local file.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RestfulKitApi implements KitApi {

  static final String V3_SDK_KITS_URL = "/api/v3/sdk/kits/android";

  private final WebApi _webApi;
  private final String _baseUrl;

  public RestfulKitApi(WebApi webApi, String baseUrl) {
    _webApi = webApi;
    _baseUrl = baseUrl;
  }

  @Override
  public Optional<KitDetail[]> getAvailableKits() throws IOException {
    try {
      Optional<JSONArray> json =
          _webApi.get(_baseUrl + V3_SDK_KITS_URL);

      return json.transform(
          new Function<JSONArray, KitDetail[]>() {
            @Override
            public KitDetail[] apply(JSONArray input) {
              // Dates in the kit list are read through EpochDateAdapter instead of Gson's default
              // date handling; the builder is created anew on each transform call.
              Gson gson = new GsonBuilder()
                  .registerTypeAdapter(Date.class, new EpochDateAdapter())
                  .create();
              return gson.fromJson(json.get().toJSONString(), KitDetail[].class);
            }
          }
      );
    } catch (AuthenticationException e) {
      DeveloperTools.logE("Kit Service is unauthenticated, "
          + "so this error should never occur", e);
      throw new IllegalStateException("Kit Service is unauthenticated "
          + "but it throws AuthenticationException", e);
    }
  }

  @Override
  public Optional<KitDetail> getKitDetail(final String identifier) throws IOException {
    try {
      // With identifier abc the request goes to baseUrl + /api/v3/sdk/kits/android/abc.
      Optional<JSONObject> json = _webApi.get(_baseUrl + V3_SDK_KITS_URL + "/" + identifier);
      return json.transform(
          new Function<JSONObject, KitDetail>() {
            @Override
            public KitDetail apply(JSONObject input) {
              return KitDetail.fromJson(json.get().toJSONString());
            }
          }
      );
    } catch (AuthenticationException e) {
      DeveloperTools.logE("Kit Service is unauthenticated, so this error should never occur", e);
      throw new IllegalStateException("Kit Service is unauthenticated "
          + "but it throws AuthenticationException", e);
    }
  }

  @Override
  public Optional<KitRelease> getKitRelease(final String identifier,
      final String releaseIdentifier) throws IOException {
    try {
      // A release is addressed one level below its kit, so abc and 1.0 give .../android/abc/1.0.
      Optional<JSONObject> json = _webApi.get(_baseUrl + V3_SDK_KITS_URL
          + "/" + identifier + "/" + releaseIdentifier);
      return json.transform(
          new Function<JSONObject, KitRelease>() {
            @Override
            public KitRelease apply(JSONObject input) {
              return KitRelease.fromJson(json.get().toJSONString());
            }
          }
      );
    } catch (AuthenticationException e) {
      DeveloperTools.logE("Kit Service is unauthenticated, so this error should never occur", e);
      throw new IllegalStateException("Kit Service is unauthenticated "
          + "but it throws AuthenticationException", e);
    }
  }

  @Override
  public boolean downloadKitReleaseNotes(String packageName, String version,
      File releaseNotesFile) throws IOException {
    // The package name serves as the kit identifier and the version as the release identifier; an
    // absent release skips the download and returns false.
    Optional<KitRelease> release = getKitRelease(packageName, version);
    if (release.isPresent()) {
      URL url = release.get().releaseNotesUrl;
      DeveloperTools.logD("Downloading kit release notes from "
          + url.toString() + " to "
          + releaseNotesFile.getAbsolutePath());
      // A download that reports failure falls through to false, while an IOException while writing
      // the file propagates instead.
      boolean downloadSuccess = _webApi.downloadFile(url, releaseNotesFile);
      if (downloadSuccess) {
        return true;
      }
    }
    return false;
  }

}
