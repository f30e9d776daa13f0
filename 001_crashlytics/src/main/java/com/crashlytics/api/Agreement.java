package com.crashlytics.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Represents a Crashlytics EULA agreement
 *
 */
public class Agreement
{
    public final String id;
    @SerializedName("terms_of_service_key")
    public final String termsOfServiceKey;
    @SerializedName("updated_at")
    public final Date updatedAt;

    public Agreement(String id, String termsOfServiceKey, Date updatedAt)
    {
        this.id = id;
        this.termsOfServiceKey = termsOfServiceKey;
        this.updatedAt = updatedAt;
    }

    public Agreement()
    {
        this(null, null, null);
    }

    @Override
	public String toString() {
    	return "[" + id + "]: " + termsOfServiceKey + " updatedAt: " + updatedAt;
	}

	/**
	 * Returns null for empty input; fields missing from the JSON stay null.
	 */
	public static Agreement fromJson(String json)
    {
        // Dates must be in UTC form such as 2015-03-04T10:20:30Z; the Z is parsed as a zone
        // designator, so the time is read as UTC.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();
        return gson.fromJson(json, Agreement.class);
    }
}
