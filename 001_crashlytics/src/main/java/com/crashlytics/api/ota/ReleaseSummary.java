/*
 * Holds one release's listing data as final fields. Gson fills each field from the snake_case JSON
 * key named in its annotation.
 */
package com.crashlytics.api.ota;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One beta release of an app as listed in the organization's distributions.
 */
public class ReleaseSummary {

  @SerializedName("display_version")
  public final String displayVersion;
  @SerializedName("build_version")
  public final String buildVersion;
  /**
   * The build version as a number, kept next to the buildVersion string rather than derived from
   * it here.
   */
  @SerializedName("build_version_as_int")
  public final int buildVersionAsInt;
  @SerializedName("instance_identifier")
  public final String instanceIdentifier;
  @SerializedName("last_activity_at")
  public final Date lastActivityAt;
  @SerializedName("received_at")
  public final Date receivedAt;
  /**
   * A long, so counts above the int range are still held exactly.
   */
  @SerializedName("people_count")
  public final long peopleCount;

  public ReleaseSummary(String displayVersion, String buildVersion, int buildVersionAsInt,
      String instanceIdentifier, Date lastActivityAt, Date receivedAt, long peopleCount) {
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
    this.buildVersionAsInt = buildVersionAsInt;
    this.instanceIdentifier = instanceIdentifier;
    this.lastActivityAt = lastActivityAt;
    this.receivedAt = receivedAt;
    this.peopleCount = peopleCount;
  }

  /**
   * Defaults every field to null or zero. When Gson builds the object through this constructor,
   * keys missing from the JSON leave these defaults in place.
   */
  public ReleaseSummary() {
    this(null, null, 0, null, null, null, 0);
  }

  public long getPeopleCount() {
    return peopleCount;
  }
}
