package com.crashlytics.tools.android.project;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Read-only view of an Android manifest, plus the key names and MoPub activity defaults that
 * callers compare it against.
 */
public interface ManifestData
{
  String FABRIC_API_KEY = "io.fabric.ApiKey";
  String OPTIMIZELY_KEY = "optimizely_api_key";
  String CRASHLYTICS_API_KEY = "com.crashlytics.ApiKey";
  String PERMISSION_INTERNET = "android.permission.INTERNET";
  String PERMISSION_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";

  ManifestData.ActivityData ACTIVITY_MOPUB = ActivityData.createMopubDefault("com.mopub.mobileads.MoPubActivity");
  ManifestData.ActivityData ACTIVITY_MRAID = ActivityData.createMopubDefault("com.mopub.mobileads.MraidActivity");
  ManifestData.ActivityData ACTIVITY_MOPUB_BROWSER = ActivityData.createMopubDefault("com.mopub.common.MoPubBrowser");
  ManifestData.ActivityData ACTIVITY_MRAID_VIDEO_PLAYER = ActivityData.createMopubDefault("com.mopub.mobileads.MraidVideoPlayerActivity");
  /**
   * The list is fixed-size, so add or remove calls on it throw UnsupportedOperationException; the
   * elements share one instance with the constants above, and their public fields are mutable.
   */
  public static final List<ManifestData.ActivityData> BASE_MOPUB_ACTIVITIES = Arrays.asList(ACTIVITY_MOPUB, ACTIVITY_MRAID, ACTIVITY_MOPUB_BROWSER, ACTIVITY_MRAID_VIDEO_PLAYER);

  Optional<Integer> getVersionCode();

  String getVersionName();

  boolean declaresService(String packageName);

  String getMainActivity();

  String getApplicationClass();

  Hashtable<String, String> getMetaData();

  boolean hasPermission(String permission);

  boolean hasActivity(ActivityData activityData);

  String getPackageName();

  Optional<String> getApiKey();

  String getApplicationName();

  File getLauncherIcon();

  /**
   * Pairs an activity class name with the configChanges value expected for it in the manifest.
   */
  class ActivityData
{
  public String name;
  public String configChanges;
  /**
   * Pipe-separated flags in the form the manifest's android:configChanges attribute takes.
   */
  public static final String MOPUB_DEFAULT_CONFIG = "keyboardHidden|orientation|screenSize";

  public static ActivityData createMopubDefault(String name) {
    return new ActivityData(name, MOPUB_DEFAULT_CONFIG);
  }

  public ActivityData(String name, String configChanges) {
    this.name = name;
    this.configChanges = configChanges;
  }
}

  /**
   * An IOException whose message is written for the user rather than as a raw system error.
   */
  class ManifestIOException extends IOException
  {

    /**
     * Creates a ManifestIOException with an attached user friendly message intended for the console and log file.
     * @param userFriendlyMessage
     */
    public ManifestIOException(String userFriendlyMessage)
    {
      super(userFriendlyMessage);
    }

    /**
     * Creates a ManifestIOException with an attached user friendly message intended for the console and log file.
     * The nested throwable will have its stack trace logged to the log file only, not the console.
     * @param userFriendlyMessage
     * @param stackTraceForTheLogs
     */
    public ManifestIOException(String userFriendlyMessage, Throwable stackTraceForTheLogs)
    {
      super(userFriendlyMessage, stackTraceForTheLogs);
    }
  }
}
