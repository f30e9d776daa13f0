package com.crashlytics.api;

import com.crashlytics.api.net.auth.OAuthClient;
import com.crashlytics.api.storage.FileStore;
import com.crashlytics.api.storage.Hexifier;
import com.crashlytics.api.storage.Storage;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Provides abstraction for reading and writing {@link RestfulWebApi WebApi} data to disk.
 *
 * @see RestfulWebApi
 */
public class RestfulWebApiCache {
  /**
   * Legacy users, orgs and features live in plain .json files; the OAuth user lives in the
   * extension-less Hexifier file under the User-OAuth tag.
   */
  private static final String USER_TAG = "User";
  private static final String USER_TAG_OAUTH = "User-OAuth";
  private static final String ORGS_TAG = "Orgs";
  private static final String FEATURES_TAG = "Features";

  private static final String OAUTH_TOKEN_FIELD_TAG = "oauth-token";

  private static final String JSON_FILE_EXTENSION = ".json";

  /**
   * Org data is cleared for every auth type; features are cleared only on OAuth logout, the legacy
   * user file only on legacy logout.
   */
  public void clearUserCache(RestfulWebApi.AuthType authType) {
    switch (authType) {
      case OAUTH:
        // The OAuth user file is written through Hexifier with no extension, so it is deleted with
        // an empty extension to match that path.
        deleteFileInCache(USER_TAG_OAUTH, "");
        deleteFileInCache(FEATURES_TAG, JSON_FILE_EXTENSION);
        break;
      case LEGACY:
        deleteFileInCache(USER_TAG, JSON_FILE_EXTENSION);
        break;
      default:
        break;
    }
    deleteFileInCache(ORGS_TAG, JSON_FILE_EXTENSION);
  }

  /**
   * An absent response yields default Features and leaves the file on disk untouched.
   */
  public Features updateFeaturesCache(Optional<JSONObject> json, boolean flushToDisk) {
    if (!json.isPresent()) {
      return new Features();
    }

    if (flushToDisk) {
      writeJSONToFile(FEATURES_TAG, json.get());
    }

    // Instantiate from the json string
    return new Features.Parser() {
      @Override
      public <T> Features parse(T raw) {
        // The parser is always given the JSON string below, so the cast to String holds.
        return new Gson().fromJson((String)raw, Features.class);
      }

    }.parse(json.get().toJSONString());
  }

  /**
   * A null array gives an empty list and writes nothing; each element must be a JSON object or the
   * cast throws.
   */
  public List<Organization> updateOrgsCache(JSONArray jsonOrgs, boolean flushToDisk) {
    List<Organization> cache = new LinkedList<Organization>();
    if (jsonOrgs != null) {
      if (flushToDisk) {
        writeJSONToFile(ORGS_TAG, jsonOrgs);
      }
      for (Object o : jsonOrgs) {
        cache.add(new Organization((JSONObject)o));
      }
    }
    return cache;
  }

  /**
   * The legacy user is written to disk before its fields are read; a sdk_account flag that is
   * missing counts as false.
   */
  public User updateUserCache(JSONObject jsonUser, boolean flushToDisk) {
    if (flushToDisk) {
      writeJSONToFile(USER_TAG, jsonUser);
    }

    final String id = (String) jsonUser.get(WebApi.JSON_USER_ID);
    final String name = (String) jsonUser.get(WebApi.JSON_USER_NAME);
    final String email = (String) jsonUser.get(WebApi.JSON_USER_EMAIL);
    final String token = (String) jsonUser.get(WebApi.JSON_SESSION_TOKEN);
    final Object fabricEnabledObject = jsonUser.get(WebApi.JSON_FABRIC_ENABLED);
    final boolean fabricEnabled = fabricEnabledObject != null && (boolean)fabricEnabledObject;

    return User.create(id, email, name, token, fabricEnabled);
  }

  /**
   * Instantiates a user from a given API response.
   *
   * @param jsonUser The user JSON response
   * @param token Access token
   *
   * @param flushToDisk Whether or not to write changes to disk
   * @return The new user
   */
  public User updateUserCache(JSONObject jsonUser, OAuthClient.Token token, boolean flushToDisk) {
    // Save the token and updated JSON properties
    if (flushToDisk) {
      // The token is stored inside the user JSON so a later load can rebuild both from a single
      // Hexifier file.
      Storage storage = new Hexifier(getCachePathTo(USER_TAG_OAUTH));
      // This mutates the caller's JSON object, so the token field stays in it after the call
      // returns.
      jsonUser.put(OAUTH_TOKEN_FIELD_TAG, new Gson().toJson(token));
      try {
        storage.put(jsonUser.toJSONString());
      } catch (IOException e) {
        DeveloperTools.logE("Crashlytics could not write the user", e);
      }
    }

    // instantiate the user object
    final String id = (String) jsonUser.get(WebApi.JSON_USER_ID);
    final String name = (String) jsonUser.get(WebApi.JSON_USER_NAME);
    Object fabricEnabledObject = jsonUser.get(WebApi.JSON_FABRIC_ENABLED);
    final boolean fabricEnabled = fabricEnabledObject != null && (boolean)fabricEnabledObject;

    // The e-mail is the token of the primary "email" identity
    String email = null;
    // Identities must be present; a user JSON without them throws a NullPointerException here.
    JSONArray identities = (JSONArray)jsonUser.get("identities");
    for (Object identity : identities) {
      String service = (String)((JSONObject)identity).get("service");
      // Only email identities count; the first one marked primary supplies the email, and with
      // none the email stays null.
      if (!service.equalsIgnoreCase("email")) {
        continue;
      }
      // The primary flag must be present on every email identity, or unboxing the null throws.
      boolean primary = (Boolean)((JSONObject)identity).get("primary");
      if (primary) {
        email = (String)((JSONObject)identity).get("token");
        break;
      }
    }

    // Instantiate the user using JSON properties
    return User.create(id, email, name, token, fabricEnabled);
  }

  /**
   * Updates the cache with the latest OAuth token information.
   *
   * @param currentUser Current user logged in
   * @param token The latest token information
   * @return An updated user that carries the latest token
   */
  public User refreshUserCache(User currentUser, OAuthClient.Token token) {
    // Refreshing only rewrites the token field of the file already on disk; it never creates the
    // file.
    Storage<String> storage = new Hexifier(getCachePathTo(USER_TAG_OAUTH));
    Optional<String> raw = storage.get();

    // Can't refresh an empty cache
    if (!raw.isPresent()) {
      return currentUser;
    }

    // Parse the cache and update the oauth token, if possible
    try {
      // A cached value that is not a JSON object throws ClassCastException, which neither catch
      // below handles.
      JsonObject user = (JsonObject)new JsonParser().parse(raw.get());
      user.addProperty(OAUTH_TOKEN_FIELD_TAG, new Gson().toJson(token));
      storage.put(user.toString());
    } catch (IOException ioe) {
      DeveloperTools.logW("Crashlytics couldn't persist the user cache", ioe);
    } catch (JsonParseException pe) {
      DeveloperTools.logW("Crashlytics couldn't read the latest cache", pe);
    }

    // Return what we have (might be stale, but the OAuth token is the best)
    return User.create(currentUser.getId(), currentUser.getEmail(), currentUser.getName(), token,
        currentUser.isFabricAccount());
  }

  /**
   * Loads the cached OAuth user together with its stored {@link OAuthClient.Token token}.
   *
   * @return The access token and the user associated to it
   */
  public Optional<Pair<OAuthClient.Token, User>> loadCachedOauthUser() {
    // The stored token is a JSON string nested inside the user JSON, so it is parsed a second time
    // into a Token.
    Optional<JSONObject> jsonOAuthUser = loadFromEncodedCache(USER_TAG_OAUTH);
    if (jsonOAuthUser.isPresent()) {
      OAuthClient.Token token =
          new Gson().fromJson(jsonOAuthUser.get().get(OAUTH_TOKEN_FIELD_TAG).toString(),
              OAuthClient.Token.class);
      // The flag is false because the data came from disk and writing it back would be redundant.
      User user = updateUserCache(jsonOAuthUser.get(), token, false);
      return Optional.of(new Pair<OAuthClient.Token, User>(token, user));
    }
    return Optional.absent();
  }

  public JSONAware loadCachedFeatures() {
    return loadFromCache(FEATURES_TAG);
  }

  public JSONAware loadCachedLegacyUser() {
    return loadFromCache(USER_TAG);
  }

  public JSONAware loadCachedOrgs() {
    return loadFromCache(ORGS_TAG);
  }

  public void deleteCachedLegacyUser() {
    deleteFileInCache(USER_TAG, JSON_FILE_EXTENSION);
  }

  private String getCachePathTo(String filename) {
    return DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath() + "/" + filename;
  }

  private void writeJSONToFile(String filename, JSONObject json) {
    writeJSONToFile(filename, json.toJSONString());
  }

  private void writeJSONToFile(String filename, JSONArray json) {
    writeJSONToFile(filename, json.toJSONString());
  }

  private void writeJSONToFile(String filename, String json) {
    Storage<String> storage = new FileStore(getCachePathTo(filename + JSON_FILE_EXTENSION));

    try {
      storage.put(json);
    } catch (IOException ioe) {
      DeveloperTools.logE("Could not write " + storage.filename(), ioe);
    }
  }

  /**
   * Returns null rather than an absent Optional when no file exists.
   */
  private JSONAware loadFromCache(String tag) {
    Storage<String> storage = new FileStore(getCachePathTo(tag + JSON_FILE_EXTENSION));
    Optional<String> raw = storage.get();

    if (!raw.isPresent()) {
      return null;
    }

    return (JSONAware)JSONValue.parse(raw.get());
  }

  /**
   * Callers must give the same extension that was used when the file was written, or a different
   * path is purged.
   */
  private boolean deleteFileInCache(String tag, String fileExtension) {
    FileStore storage = new FileStore(getCachePathTo(tag + fileExtension));
    return storage.purge();
  }

  /**
   * This reads the Hexifier-encoded OAuth user, unlike the plain FileStore files used by
   * loadFromCache.
   */
  private Optional<JSONObject> loadFromEncodedCache(String tag) {
    Storage<String> storage = new Hexifier(getCachePathTo(tag));

    Optional<String> data = storage.get();
    if (data.isPresent()) {
      return Optional.of((JSONObject)JSONValue.parse(data.get()));
    }
    return Optional.absent();
  }
}
