/*
 * Describes a kit by its name, identifier, description, latest release id, three URLs and list of
 * releases, which Gson fills from the hyphenated keys. Gson converts URL strings into URL objects,
 * and any key missing from the JSON leaves its field null. fromJson registers EpochDateAdapter for
 * Date; KitDetail has no Date field itself, but each nested KitRelease has releaseTime, so the
 * adapter applies to the releases.
 */
package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Represents a kit. Contains a description, releases, etc.
 *
 */
public class KitDetail {
    public final String name;
    public final String identifier;
    public final String description;
    @SerializedName("latest-release-identifier")
    public final String latestReleaseIdentifier;
    @SerializedName("image-url")
    public final URL imageUrl;
    @SerializedName("show-url")
    public final URL showUrl;
    @SerializedName("learn-more-url")
    public final URL learnMoreUrl;
    /**
     * Unlike the other fields, this one is not final and can be replaced after parsing.
     */
    public List<KitRelease> releases;

    public KitDetail(String name, String identifier, String description, String latestReleaseIdentifier, URL imageUrl, URL
            showUrl, URL learnMoreUrl, List<KitRelease> releases) {
        this.name = name;
        this.identifier = identifier;
        this.description = description;
        this.latestReleaseIdentifier = latestReleaseIdentifier;
        this.imageUrl = imageUrl;
        this.showUrl = showUrl;
        this.learnMoreUrl = learnMoreUrl;
        this.releases = releases;
    }

    /**
     * The no-argument constructor lets Gson create an instance and then set the fields from JSON.
     */
    public KitDetail() {
        this(null, null, null, null, null, null, null, null);
    }

    public static KitDetail fromJson(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new EpochDateAdapter()).create();
        return gson.fromJson(json, KitDetail.class);
    }
}
