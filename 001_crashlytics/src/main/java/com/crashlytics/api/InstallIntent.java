/*
 * Carries an install request's bundle identifier, account id and platform, which fromJson reads
 * through Gson using the snake_case keys in the annotations; platform is read under its own field
 * name.
 */
package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class InstallIntent
{
    @SerializedName("bundle_identifier")
    public final String bundleIdentifier;
    @SerializedName("account_id")
    public final String accountId;
    public final String platform;

    public InstallIntent(String bundleIdentifier, String accountId, String platform)
    {
        this.bundleIdentifier = bundleIdentifier;
        this.accountId = accountId;
        this.platform = platform;
    }

    /**
     * The no-argument constructor gives Gson an instance whose final fields it then sets by
     * reflection. Any key missing from the JSON leaves its field null.
     */
    public InstallIntent()
    {
        this(null, null, null);
    }

    public static InstallIntent fromJson(String json)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, InstallIntent.class);
    }
}
