/*
 * Parses a Crashlytics release summary from JSON into an identifier, release time and link,
 * matching the hyphenated JSON keys. fromJson builds a Gson with EpochDateAdapter for dates and
 * returns the filled instance, whose fields are final.
 */
package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;

public class KitReleaseSummary {

    @SerializedName("release-identifier")
    public final String releaseIdentifier;

    @SerializedName("release-time")
    public final Date releaseTime;

    @SerializedName("show-url")
    public final URL showUrl;

    /**
     * Gives Gson a no-argument constructor, so any key missing from the JSON leaves its field
     * null.
     */
    public KitReleaseSummary() {
        this(null, null, null);
    }

    public KitReleaseSummary(final String releaseIdentifier, final Date releaseTime, final URL showUrl) {
        this.releaseIdentifier = releaseIdentifier;
        this.releaseTime = releaseTime;
        this.showUrl = showUrl;
    }

    public static KitReleaseSummary fromJson(final String json) {
        // Release times arrive as epoch values, as in KitRelease, so the epoch adapter decodes
        // releaseTime.
        final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new EpochDateAdapter()).create();
        // Gson returns null rather than an instance when json is empty.
        return gson.fromJson(json, KitReleaseSummary.class);
    }
}
