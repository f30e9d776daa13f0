/*
 * Describes one kit release by its name, identifiers, description, image, artifact and
 * release-notes URLs and release time, filled by Gson from hyphenated keys. fromJson sets up Gson
 * with EpochDateAdapter for releaseTime, the same configuration KitDetail.fromJson uses. A release
 * therefore reads dates the same way whether it is parsed alone or inside a kit detail. Any key
 * missing from the JSON leaves its field null.
 */
package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;

public class KitRelease {
    public final String name;
    public final String identifier;
    public final String description;
    @SerializedName("release-identifier")
    public final String releaseIdentifier;
    @SerializedName("image-url")
    public final URL imageUrl;
    @SerializedName("artifact-url")
    public final URL artifactUrl;
    @SerializedName("release-time")
    public final Date releaseTime;
    @SerializedName("release-notes-url")
    public final URL releaseNotesUrl;

    public KitRelease(String name, String identifier, String description, String releaseIdentifier, URL imageUrl, URL artifactUrl, Date
            releaseTime, URL releaseNotesUrl) {
        this.name = name;
        this.identifier = identifier;
        this.description = description;
        this.releaseIdentifier = releaseIdentifier;
        this.imageUrl = imageUrl;
        this.artifactUrl = artifactUrl;
        this.releaseTime = releaseTime;
        this.releaseNotesUrl = releaseNotesUrl;
    }

    public KitRelease() {
        this(null, null, null, null, null, null, null, null);
    }

    public static KitRelease fromJson(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new EpochDateAdapter()).create();
        return gson.fromJson(json, KitRelease.class);
    }
}
