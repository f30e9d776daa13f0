package com.crashlytics.api;

import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Twitter API credentials issued to an organization, turned into a KitAccount for the Twitter and
 * Digits kits.
 */
public class TwitterToken {

  /** The OAuth secret key for Twitter */
  public final String secret;

  /** The OAuth consumer key for Twitter */
  @SerializedName("consumer_key")
  public final String consumerKey;

  /** The ID of the Twitter Token (ideally unique) */
  public final String id;

  /**
   * Contructs a TwitterToken for the given parameters.
   *
   * @param secret The OAuth secret key
   * @param consumerKey The OAuth consumer key
   * @param id The ID of this instance
   */
  public TwitterToken(String secret, String consumerKey, String id) {
    this.secret = secret;
    this.consumerKey = consumerKey;
    this.id = id;
  }

  /** Constructor for GSON serialization */
  public TwitterToken() {
    this(null, null, null);
  }

  /**
   * Converts a TwitterToken to {@link KitAccount}.
   *
   * @return An equivalent {@link KitAccount} object for the same Twitter token data
   */
  public KitAccount asKitAccount() {
    // The keys sit under "primary", and consumerKey is stored as "consumer_key". ImmutableMap
    // rejects null values, so a token missing either field throws here.
    ImmutableMap<String, Map<String, String>> keys = ImmutableMap.<String, Map<String, String>>of("primary",
        ImmutableMap.<String, String>of("secret", secret, "consumer_key", consumerKey));
    return new KitAccount(id, keys);
  }
}
