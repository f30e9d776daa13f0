/*
 * Gets OAuth2 tokens by posting form-encoded grants to baseUrl plus /oauth/token. requestToken
 * sends a password grant and refreshToken a refresh grant. Both go through post, which either
 * turns the HTTP status into an exception or parses the JSON body into a Token. A 400 or 401
 * becomes AuthenticationException; any other status but 200, an unreadable body, or a body with no
 * access_token becomes IOException. The caller supplies the HttpClient, and every request uses it.
 */
package com.crashlytics.api.net.auth;

import com.crashlytics.api.AuthenticationException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Obtains OAuth2 tokens from the token endpoint of the web API: the password grant on login and
 * the refresh grant when an access token has expired.
 */
public class OAuthClient {

  public static final String TOKEN_PATH = "/oauth/token";

  /**
   * An OAuth2 bearer token as the token endpoint returns it (and as the user cache stores it).
   */
  public static class Token {
    /**
     * Gson fills these public finals from the snake_case keys of the token response.
     */
    @SerializedName("access_token")
    public final String token;
    @SerializedName("refresh_token")
    public final String refreshToken;
    @SerializedName("token_type")
    public final String type;
    @SerializedName("expires_in")
    public final Long expiresIn;

    public Token(String token, String refreshToken, String type, Long expiresIn) {
      this.token = token;
      this.refreshToken = refreshToken;
      this.type = type;
      this.expiresIn = expiresIn;
    }

    public Token() {
      this(null, null, null, null);
    }
  }

  private final String _tokenUrl;
  private final HttpClient _client;

  public OAuthClient(String baseUrl, HttpClient client) {
    // Plain concatenation: a baseUrl ending in "/" gives a double slash before oauth.
    _tokenUrl = baseUrl + TOKEN_PATH;
    _client = client;
  }

  /**
   * Password grant: trades the user's credentials for a token.
   */
  public Token requestToken(String username, String password)
      throws IOException, AuthenticationException {
    List<NameValuePair> form = new ArrayList<NameValuePair>();
    form.add(new BasicNameValuePair("grant_type", "password"));
    form.add(new BasicNameValuePair("username", username));
    form.add(new BasicNameValuePair("password", password));
    return post(form);
  }

  /**
   * Refresh grant: trades a refresh token for a new access token.
   */
  public Token refreshToken(Token expired) throws IOException, AuthenticationException {
    List<NameValuePair> form = new ArrayList<NameValuePair>();
    form.add(new BasicNameValuePair("grant_type", "refresh_token"));
    form.add(new BasicNameValuePair("refresh_token", expired.refreshToken));
    return post(form);
  }

  private Token post(List<NameValuePair> form) throws IOException, AuthenticationException {
    HttpPost post = new HttpPost(_tokenUrl);
    // Form parameters are URL-encoded as UTF-8, so non-ASCII passwords survive.
    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
    try {
      HttpResponse response = _client.execute(post);
      int status = response.getStatusLine().getStatusCode();
      // The body is read before the status checks. A response with no entity becomes "", which
      // Gson parses to null, so the null check below rejects it.
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
      // 400 and 401 both give the credentials message, also when a refresh grant failed.
      if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_BAD_REQUEST) {
        throw new AuthenticationException("The email or password was not accepted.");
      }
      if (status != HttpStatus.SC_OK) {
        throw new IOException("OAuth token request failed: " + response.getStatusLine());
      }
      // Malformed JSON throws a JsonParseException subtype, which the catch below turns into an
      // IOException.
      Token token = new Gson().fromJson(body, Token.class);
      if (token == null || token.token == null) {
        throw new IOException("OAuth token response carried no access token");
      }
      return token;
    } catch (JsonParseException e) {
      throw new IOException("OAuth token response could not be read", e);
    } finally {
      // Runs on every path, including the exception paths, so the connection goes back to the
      // client.
      post.releaseConnection();
    }
  }
}
