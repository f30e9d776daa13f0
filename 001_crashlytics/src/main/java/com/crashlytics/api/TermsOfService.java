package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A terms of service document object as used by Crashlytics. */
public class TermsOfService {

  /** a unique id */
  public final String id;

  /** the html text of the agreement */
  public final String html;

  /** the cookie key used to track which agreements have been agreed to **/
  public final String key;

  /**
   * For determining the EULA the terms belong to.
   */
  public final String classification;

  /** the date this terms came into effect */
  @SerializedName("effective_at")
  public final Date effectiveAt;

  /**
   * Creates a detail object for the given parameters.
   *
   * @param id id
   * @param description the html text
   * @param key key
   * @param classification classification
   * @param effectiveAt the effective date
   */
  public TermsOfService(String id, String description, String key,
      String classification, Date effectiveAt) {
    // The description parameter is stored as html.
    this.id = id;
    this.html = description;
    this.key = key;
    this.classification = classification;
    this.effectiveAt = effectiveAt;
  }

  /**
   * The no-argument constructor lets Gson build the object and then set the final fields
   * reflectively.
   */
  public TermsOfService() {
    this(null, null, null, null, null);
  }

  @Override public String toString() {
    return "[" + id + "]: " + key + ":" + classification + " effectiveAt: "
        + effectiveAt + " (" + html + ")";
  }

  /**
   * Dates are parsed as yyyy-MM-dd only, so an effective_at value with a time part fails to parse.
   */
  public static TermsOfService fromJson(String json) {
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    return gson.fromJson(json, TermsOfService.class);
  }
}
