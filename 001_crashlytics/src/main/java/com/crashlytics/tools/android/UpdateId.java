/*
 * Builds the identifiers that name one tool build for a given update channel and IDE platform.
 * Platform supplies a lowercased product name and two ID suffixes, and Channel supplies a format
 * pattern. create fills that pattern twice, once with each suffix, and stores the results in an
 * immutable UpdateId. Channel.get chooses the channel from JVM system properties and two flags.
 */
package com.crashlytics.tools.android;

public class UpdateId {

  public static final String CANARY_CHANNEL_PROPERTY = "crashlytics.canary";
  public static final String STAGING_CHANNEL_PROPERTY = "crashlytics.staging";

  public enum Platform {
    AS("AndroidStudio", "plugin", "managed"),
    IJ("IntelliJ", "plugin", "managed"),
    ECLIPSE("Eclipse", "feature", "managed");

    public final String updateIdAffix;
    public final String releaseNotesId;
    public final String pluginIdSuffix;
    public final String managedIdSuffix;

    Platform(String productName, String pluginIdSuffix, String managedIdSuffix) {
      // The lowercased name fills the first %s of the channel pattern, so "AndroidStudio" becomes
      // "androidstudio"; releaseNotesId keeps the original casing.
      this.updateIdAffix = productName.toLowerCase();
      this.releaseNotesId = productName;
      this.pluginIdSuffix = pluginIdSuffix;
      this.managedIdSuffix = managedIdSuffix;
    }
  }

  public enum Channel {
    STAGING("com.crashlytics.tools.%s.staging.%s", true),
    CANARY("com.crashlytics.tools.%s.canary.%s", true),
    LABS("com.crashlytics.tools.%s.labs.%s", true),
    /**
     * This is the only channel without Fabric flavor, and its pattern has no channel segment.
     */
    CRASHLYTICS("com.crashlytics.tools.%s.%s", false),
    FABRIC("io.fabric.tools.%s.%s", true);

    public final String prefix;
    public final boolean isFabricFlavored;

    Channel(String prefix, boolean isFabricFlavored) {
      this.prefix = prefix;
      this.isFabricFlavored = isFabricFlavored;
    }

    @Override
    public String toString() {
      // Returns the raw format pattern, which create passes to String.format.
      return prefix;
    }

    /**
     * Precedence is the staging property, then the canary property, then the labs flag, then the
     * fabric flag, then CRASHLYTICS. Only a property's presence counts, not its value, so staging
     * wins when both properties are set.
     */
    public static Channel get(boolean isLabs, boolean isFabric) {
      if (System.getProperty(STAGING_CHANNEL_PROPERTY) != null) {
        return Channel.STAGING;
      }

      if (System.getProperty(CANARY_CHANNEL_PROPERTY) != null) {
        return Channel.CANARY;
      }

      if (isLabs) {
        return Channel.LABS;
      }

      if (isFabric) {
        return Channel.FABRIC;
      }

      return Channel.CRASHLYTICS;
    }
  }

  public static UpdateId create(Channel channel, Platform platform) {
    // Example: create(CANARY, AS) yields managedId
    // "com.crashlytics.tools.androidstudio.canary.managed" and pluginId
    // "com.crashlytics.tools.androidstudio.canary.plugin".
    return new UpdateId(platform.updateIdAffix,
        platform.releaseNotesId,
        String.format(channel.toString(), platform.updateIdAffix, platform.managedIdSuffix),
        String.format(channel.toString(), platform.updateIdAffix, platform.pluginIdSuffix),
        channel.isFabricFlavored);
  }

  public final String platform;
  public final String releaseNotesId;
  public final String managedId;
  public final String pluginId;
  public final boolean isFabricFlavored;

  public UpdateId(String platform, String releaseNotesId, String managedId,
      String pluginFeatureId, boolean isFabricFlavored) {
    this.platform = platform;
    this.releaseNotesId = releaseNotesId;
    this.managedId = managedId;
    this.pluginId = pluginFeatureId;
    this.isFabricFlavored = isFabricFlavored;
  }
}
