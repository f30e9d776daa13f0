/*
 * Immutable record of a signed-in user: id, email, name, token and an account flag. Both create
 * factories end in the private constructor. The String form wraps a legacy session token in an
 * OAuthClient.Token, so callers always read the credential through getToken.
 */
package com.crashlytics.api;

import com.crashlytics.api.net.auth.OAuthClient;

/**
 * An authenticated user. A legacy user carries its session token as a String, an OAuth user its
 * {@link OAuthClient.Token}.
 */
public class User {

  private final String _id;
  private final String _email;
  private final String _name;
  private final OAuthClient.Token _token;
  private final boolean _fabricAccount;

  private User(String id, String email, String name, OAuthClient.Token token,
      boolean fabricAccount) {
    _id = id;
    _email = email;
    _name = name;
    _token = token;
    _fabricAccount = fabricAccount;
  }

  public static User create(String id, String email, String name, String sessionToken,
      boolean fabricAccount) {
    // Only the access token is set; refresh token, type and expiry stay null, so this token
    // carries nothing that the refresh grant could use.
    return new User(id, email, name, new OAuthClient.Token(sessionToken, null, null, null),
        fabricAccount);
  }

  public static User create(String id, String email, String name, OAuthClient.Token token,
      boolean fabricAccount) {
    return new User(id, email, name, token, fabricAccount);
  }

  public String getId() {
    return _id;
  }

  public String getEmail() {
    return _email;
  }

  public String getName() {
    return _name;
  }

  public OAuthClient.Token getToken() {
    return _token;
  }

  public boolean isFabricAccount() {
    return _fabricAccount;
  }

  @Override
  public String toString() {
    // Gives "Name <mail>" and shows "null" for a missing part.
    return _name + " <" + _email + ">";
  }
}
