/*
 * One beta release as Gson reads it: its summary, lists of people and entries, counts of people,
 * acceptances and installs, and a summary link. The snake_case keys are mapped through
 * @SerializedName.
 */
package com.crashlytics.api.ota;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A beta release with its testers and how far they got.
 */
public class Release {

  public final ReleaseSummary summary;
  public final List<Person> people;
  public final List<ReleaseEntry> entries;
  @SerializedName("people_count")
  public final long peopleCount;
  @SerializedName("accepted_count")
  public final long acceptedCount;
  @SerializedName("installed_count")
  public final long installedCount;
  @SerializedName("summary_link")
  public final String summaryLink;

  public Release(ReleaseSummary summary, List<Person> people, List<ReleaseEntry> entries,
      long peopleCount, long acceptedCount, long installedCount, String summaryLink) {
    this.summary = summary;
    this.people = people;
    this.entries = entries;
    this.peopleCount = peopleCount;
    this.acceptedCount = acceptedCount;
    this.installedCount = installedCount;
    this.summaryLink = summaryLink;
  }

  public Release() {
    // Lists and link start null and counts zero; a key the JSON lacks keeps that value.
    this(null, null, null, 0, 0, 0, null);
  }

  public long getPeopleCount() {
    return peopleCount;
  }

  public long getAcceptedCount() {
    return acceptedCount;
  }

  public long getInstalledCount() {
    return installedCount;
  }

  public String getSummaryLink() {
    return summaryLink;
  }
}
