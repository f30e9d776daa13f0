/*
 * Keeps a cache of one SDK jar for each API key, under the root directory at
 * <apiKey>/crashlytics.jar, with every method finding it through getCachedSdkFile. updateCachedSDK
 * asks the web API for an integration newer than the cached version, fetches release notes first,
 * and then downloads the jar. copyCachedSDK replaces a persisted project SDK with the cached one
 * only when the cached version is strictly newer.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.JarUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class DefaultSDKManager implements SDKManager {

  private final File _sdksDir;

  private final ReleaseNotesManager _releaseNotesManager;

  public DefaultSDKManager(final File sdksDir, ReleaseNotesManager releaseNotesManager) {
    _sdksDir = sdksDir;
    _releaseNotesManager = releaseNotesManager;
  }

  /**
   * For example, if the cached version is 1.2.0 and the current one is 1.2.0, the compare returns
   * 0 and nothing is copied. A null current version skips the comparison, so any cached version
   * with a readable value replaces it.
   */
  @Override
  public boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException {
    String currentVersion = currentSDK.getVersion();
    SDK cachedSDK = getCachedSdk(apiKey);
    String replaceVersion = cachedSDK.getVersion();
    if (replaceVersion == null) {
      return false;
    }
    if (currentVersion != null && JarUtils.VERSION_STRING_COMPARATOR.compare(replaceVersion, currentVersion) <= 0) {
      return false;
    }

    DeveloperTools.logD("Updating " + currentSDK + " (" + currentVersion + " -> " + replaceVersion + ")");
    currentSDK.replaceWith(cachedSDK);

    return true;
  }

  @Override
  public boolean updateCachedSDK(final WebApi api, final String apiKey) throws IOException {
    String currentVersion = getCachedSdk(apiKey).getVersion();
    if (currentVersion == null) {
      DeveloperTools.logD("Unable to parse cached SDK version for API key " + apiKey + ". Assuming no SDK present.");
      // An unreadable or missing cache is sent as version 0.0.0, so the request still carries a
      // version string.
      currentVersion = "0.0.0";
    }

    Software sw = api.getSoftwareIntegration(apiKey, "android_sdk", "android", currentVersion);
    if (sw == null) {
      return false;
    }

    // A failed release-notes download ends the update before any jar is fetched, so the cached jar
    // stays unchanged.
    Optional<StageableReleaseNotes> releaseNotesDownload =
        _releaseNotesManager.downloadPluginReleaseNotes(PluginProperties.isFabricEnabled());
    if (!releaseNotesDownload.isPresent()) {
      DeveloperTools.logW("Failed to download release notes during SDK update - propagating failure to entire download.", null);
      return false;
    }

    File destDir = new File(_sdksDir, apiKey);
    // Creates the per-key folder so the jar path below can be written; the boolean result is not
    // checked.
    destDir.mkdirs();
    URL sdkDownload = new URL(sw.getDownloadUrl());
    File sdkDest = new File(destDir, "crashlytics.jar");
    boolean sdkDownloadSuccess = api.downloadFile(sdkDownload, sdkDest);

    // The staged notes are committed only after the jar arrives; if the jar download fails, they
    // are left uncommitted.
    if (sdkDownloadSuccess) {
      releaseNotesDownload.get().commit();
    }

    return sdkDownloadSuccess;
  }

  @Override
  public void dispose() {
  }

  @Override
  public boolean isSdkAvailable(final String apiKey) {
    return getCachedSdkFile(apiKey).exists();
  }

  /**
   * A missing jar yields an EmptySDK, so callers can always ask for a version without a null check
   * on the SDK itself.
   */
  private SDK getCachedSdk(final String apiKey) {
    File sdkFile = getCachedSdkFile(apiKey);
    return sdkFile.exists() ? new FileBasedSDK(sdkFile) : new EmptySDK();
  }

  private File getCachedSdkFile(final String apiKey) {
    return new File(_sdksDir, apiKey + File.separator + "crashlytics.jar");
  }
}
