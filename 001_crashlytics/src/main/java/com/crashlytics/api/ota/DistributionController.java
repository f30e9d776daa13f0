/*
 * Drives one beta distribution through WebApi in fixed order: an optional APK upload, optional
 * release notes, then access for any listed emails, groups and testers. It returns false at the
 * first step the service rejects. A Builder collects keys, release, recipients and options, and
 * the controller keeps that builder itself and reads it at each call. The upload fills the
 * indicator's upload portion, and the remainder is added in two halves, after notes and after
 * access. Without a given indicator, a logging one sized by maxProgress is used.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Runs the steps of a beta distribution: upload the APK (unless none is given, when the release
 * exists already), set its release notes, then give the chosen testers, groups and email
 * addresses access to it. Progress goes to a
 * {@link ProgressIndicator}: the upload takes its upload portion, the later steps the rest.
 */
public class DistributionController {

  private static final String PLATFORM = WebApi.PLATFORM_ANDROID;

  /**
   * Receives progress of a distribution.
   */
  public interface ProgressIndicator {
    void incrementProgressValue(int amount);

    int getMaxProgressValue();

    /** The part of the maximum that the file upload takes. */
    int getUploadPortionProgressValue();

    void setProgressMessage(String message);

    void setProgressValue(int value);
  }

  public static class Builder {
    private final WebApi _webApi;
    private final String _apiKey;
    private final String _buildSecret;
    private final AppRelease _appRelease;
    private final int _maxProgress;
    private File _distributionFile;
    private List<String> _emails;
    private List<String> _groupIds;
    private List<String> _testerIds;
    private ReleaseNotes _releaseNotes;
    /**
     * Testers are notified unless the caller turns this off.
     */
    private boolean _sendNotifications = true;
    private ProgressIndicator _progressIndicator;

    public Builder(WebApi webApi, String apiKey, String buildSecret, AppRelease appRelease,
        int maxProgress) {
      _webApi = webApi;
      _apiKey = apiKey;
      _buildSecret = buildSecret;
      _appRelease = appRelease;
      _maxProgress = maxProgress;
    }

    public Builder setDistributionFile(File distributionFile) {
      _distributionFile = distributionFile;
      return this;
    }

    public Builder setEmails(List<String> emails) {
      _emails = emails;
      return this;
    }

    public Builder setGroupIds(List<String> groupIds) {
      _groupIds = groupIds;
      return this;
    }

    public Builder setTesterIds(List<String> testerIds) {
      _testerIds = testerIds;
      return this;
    }

    public Builder setReleaseNotes(ReleaseNotes releaseNotes) {
      _releaseNotes = releaseNotes;
      return this;
    }

    public Builder setSendNotifications(boolean sendNotifications) {
      _sendNotifications = sendNotifications;
      return this;
    }

    public Builder setProgressIndicator(ProgressIndicator progressIndicator) {
      _progressIndicator = progressIndicator;
      return this;
    }

    public DistributionController build() {
      return new DistributionController(this);
    }
  }

  /**
   * The builder is kept, not copied, so setter calls after build() affect later uploads.
   */
  private final Builder _b;
  private final ProgressIndicator _progress;

  private DistributionController(Builder builder) {
    _b = builder;
    _progress = builder._progressIndicator != null ? builder._progressIndicator
        : new LoggingProgressIndicator(builder._maxProgress);
  }

  /**
   * @return false if the service did not accept one of the steps
   * @throws DadsApiException if the service refused a step and said why
   */
  public boolean uploadDistribution() throws IOException, AuthenticationException {
    final AppRelease release = _b._appRelease;
    final int uploadPortion = _progress.getUploadPortionProgressValue();

    // A one-element array, because the anonymous listener can only capture a final local but must
    // update the running total.
    final int[] reported = {0};
    // without a file, the testers (and notes) are added to the release that exists
    if (_b._distributionFile != null) {
      _progress.setProgressMessage("Uploading " + _b._distributionFile.getName() + "...");
      boolean uploaded = _b._webApi.createDistribution(_b._apiKey, _b._buildSecret, release,
          new DistributionData(_b._distributionFile, System.currentTimeMillis() / 1000L), false,
          new WebApi.UploadProgressListener() {
            @Override
            public void bytesWritten(long bytesWritten, long totalSize) {
              // Guards the division below when the total size is unknown or zero.
              if (totalSize <= 0) {
                return;
              }
              // The arithmetic is in long, and min caps the result at the portion; e.g. portion 80
              // with 512 of 1024 bytes gives 80*512/1024 = 40.
              int value = (int) (uploadPortion * Math.min(bytesWritten, totalSize) / totalSize);
              // Only growth is reported, so repeated or smaller callbacks add nothing.
              if (value > reported[0]) {
                _progress.incrementProgressValue(value - reported[0]);
                reported[0] = value;
              }
            }
          });
      if (!uploaded) {
        return false;
      }
    }
    // Tops the bar up to the full upload portion: if callbacks reached 78 of 80 this adds 2, and
    // with no file it adds all 80 at once.
    _progress.incrementProgressValue(uploadPortion - reported[0]);

    // E.g. max 100 with portion 80 leaves 20 for the later steps.
    int remaining = _progress.getMaxProgressValue() - uploadPortion;
    if (_b._releaseNotes != null) {
      _progress.setProgressMessage("Setting release notes...");
      if (!_b._webApi.setReleaseNotes(_b._apiKey, _b._buildSecret, PLATFORM,
          release.displayVersion, release.buildVersion, _b._releaseNotes)) {
        return false;
      }
    }
    // The first half is added even when no notes were given.
    _progress.incrementProgressValue(remaining / 2);

    List<String> emails = orEmpty(_b._emails);
    List<String> groupIds = orEmpty(_b._groupIds);
    List<String> testerIds = orEmpty(_b._testerIds);
    if (!emails.isEmpty() || !groupIds.isEmpty() || !testerIds.isEmpty()) {
      _progress.setProgressMessage("Giving testers access...");
      if (!_b._webApi.updateAccess(_b._apiKey, _b._buildSecret, release.displayVersion,
          release.buildVersion, PLATFORM, emails, groupIds, testerIds,
          WebApi.AccessChange.ENABLE, _b._sendNotifications)) {
        return false;
      }
    }
    // Adds the other half, keeping the odd unit: remaining 21 gives 10 then 11, so the bar ends
    // exactly at max.
    _progress.incrementProgressValue(remaining - remaining / 2);
    _progress.setProgressMessage("Distribution complete.");
    return true;
  }

  private static List<String> orEmpty(List<String> list) {
    // Null recipient lists become empty, so both the check above and updateAccess get non-null
    // lists.
    return list == null ? Collections.<String>emptyList() : list;
  }

  /**
   * Used when no indicator is given (command line): messages go to the log.
   */
  private static class LoggingProgressIndicator implements ProgressIndicator {
    private final int _max;
    private int _value = 0;

    LoggingProgressIndicator(int max) {
      _max = max;
    }

    @Override
    public void incrementProgressValue(int amount) {
      setProgressValue(_value + amount);
    }

    @Override
    public int getMaxProgressValue() {
      return _max;
    }

    @Override
    public int getUploadPortionProgressValue() {
      // 80% rounded down by integer division, e.g. 100 gives 80 and 7 gives 5.
      return _max * 8 / 10;
    }

    @Override
    public void setProgressMessage(String message) {
      DeveloperTools.logD(message);
    }

    @Override
    public void setProgressValue(int value) {
      // The value is only stored, never logged.
      _value = value;
    }
  }
}
