package com.crashlytics.api;

/**
 * The identity of one build of an app, as read from the build properties inside its APK.
 */
public class AppRelease {

  public final String name;
  public final String packageName;
  public final String instanceIdentifier;
  public final String displayVersion;
  public final String buildVersion;

  public AppRelease(String name, String packageName, String instanceIdentifier,
      String displayVersion, String buildVersion) {
    this.name = name;
    this.packageName = packageName;
    this.instanceIdentifier = instanceIdentifier;
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
  }

  @Override
  public String toString() {
    // Prints, for example, "Demo com.example.demo 1.2 (34) [f00]"; a null field prints as "null"
    // instead of being left out.
    return name + " " + packageName + " " + displayVersion + " (" + buildVersion + ") ["
        + instanceIdentifier + "]";
  }
}
