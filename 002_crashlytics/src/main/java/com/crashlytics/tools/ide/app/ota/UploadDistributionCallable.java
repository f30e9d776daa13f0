/*
 * Reads the build properties embedded in an APK and uploads the file as a distribution for the
 * app's organization. It reports the outcome as an UploadDistributionResult with a success flag
 * and the parsed release. Every failure, including a file without the expected properties, is
 * logged and returned as success false rather than thrown.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.DistributionData;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.util.concurrent.Callable;

public class UploadDistributionCallable implements Callable<UploadDistributionResult> {

  private final File _distroFile;
  private final App _app;

  public UploadDistributionCallable(App app, File distributionFile) {
    _app = app;
    _distroFile = distributionFile;
  }

  @Override
  public UploadDistributionResult call() throws Exception {
    // This stays null if property reading throws or returns null, so the result's release can be
    // null.
    AppRelease appRelease = null;
    boolean success = false;
    Throwable exception = null;

    try {
      appRelease = ApkUtils.readBuildPropertiesFromApk(_distroFile);
      String apiKey = _app.getOrganization().getApiKey();

      if (appRelease != null) {
        DeveloperTools.logD("Uploading " + _distroFile.getAbsolutePath()
            + " with metadata: " + appRelease
        );
        DeveloperTools.logD("Instance identifier is: "
            + appRelease.instanceIdentifier
        );

        // prepare distribution data object
        DistributionData data = new DistributionData(
            _distroFile,
            System.currentTimeMillis() / 1000L
        );
        // perform the upload to the backend
        success = DeveloperTools.getWebApi().createDistribution(
            apiKey,
            _app.getOrganization().getBuildSecret(),
            appRelease,
            data,
            false,
            null
        );
        DeveloperTools.logD("Distribution upload success: "
            + success
        );
      } else {
        // Throwing here routes the missing-properties case into the shared catch. The caller then
        // gets success false with a null release.
        throw new IllegalArgumentException("File is not an APK file with the Crashlytics SDK properly onboarded.");
      }
    } catch (Throwable e) {
      DeveloperTools.logE("Crashlytics failed to upload an app distribution.", e);
      success = false;
      exception = e;
    }

    // If reading succeeded but the upload failed, the release is non-null while success is false.
    return new UploadDistributionResult(success, appRelease);
  }
}
