/*
 * Implements the web API client on Apache HttpClient: each public call builds a request, stamps it
 * with the common headers and the current credentials, sends it through execute and turns the
 * answer into parsed JSON or an exception in parse. The logged-in user and OAuth token are shared
 * mutable state: they are loaded from RestfulWebApiCache at construction, replaced by the login
 * methods and the token refresh, and cleared by logout. Organizations, features and apps are
 * memoized in fields guarded by the instance lock. The async methods run the same blocking calls
 * on a private thread pool and report through an ApiCallback or a log line.
 */
package com.crashlytics.api;

import com.crashlytics.api.net.auth.OAuthClient;
import com.crashlytics.api.net.proxy.DefaultProxyFactory;
import com.crashlytics.api.ota.DadsApiException;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * {@link WebApi} over HTTP with JSON bodies.
 *
 * <p>Three hosts: the base API (users, organizations, apps, issues, terms, and the beta
 * distribution calls under /spi/v1, which are keyed by an organization's API key and build
 * secret), the code mapping host (uploads through {@link #sendFile}) and the distribution uploads
 * host (APK uploads). Users log in by the OAuth2 password grant ({@link AuthType#OAUTH}) or by a
 * session token ({@link AuthType#LEGACY}); {@link AuthType#NONE} keeps nothing on disk. A 401
 * answer is an {@link AuthenticationException}.
 */
public class RestfulWebApi implements WebApi {

  /**
   * Decides how credentials are sent (a bearer header for OAUTH, the developer-token header
   * otherwise) and which user cache is read at construction; NONE reads no cached user.
   */
  public static enum AuthType { NONE, OAUTH, LEGACY }

  /**
   * Paths appended to the base URL; SPI_PATH calls carry the user's headers plus an API key and
   * build secret.
   */
  static final String USERS_ME_PATH = "/api/v2/users/me";
  static final String SESSION_PATH = "/api/v2/session";
  static final String FEATURES_PATH = "/api/v2/features";
  static final String ORGANIZATIONS_PATH = "/api/v2/organizations";
  static final String APPS_PATH = "/api/v2/apps";
  static final String INSTALL_INTENT_PATH = "/api/v2/install_intent";
  static final String TERMS_PATH = "/api/v2/terms";
  static final String AGREEMENTS_PATH = "/api/v2/agreements";
  static final String SPI_PATH = "/spi/v1";

  /**
   * Header names for the legacy session token and for the key pair that SPI calls and the
   * distribution upload may carry.
   */
  static final String HEADER_DEVELOPER_TOKEN = "X-CRASHLYTICS-DEVELOPER-TOKEN";
  static final String HEADER_API_KEY = "X-CRASHLYTICS-API-KEY";
  static final String HEADER_BUILD_SECRET = "X-CRASHLYTICS-BUILD-SECRET";
  static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

  /**
   * Used only by fromJson for the beta distribution types, reading and writing dates as epoch
   * seconds.
   */
  private static final Gson GSON = new GsonBuilder()
      .registerTypeAdapter(Date.class, new EpochDateAdapter()).create();

  private final String _baseUrl;
  private final String _codeMappingUrl;
  private final String _distributionUploadsUrl;
  private final AuthType _authType;
  private final DefaultProxyFactory _proxyFactory;
  /**
   * Stores and reads the user, organizations and features between runs; the login, refresh and
   * logout paths go through it.
   */
  private final RestfulWebApiCache _cache = new RestfulWebApiCache();
  /**
   * One pooled client for all requests, also handed to OAuthClient; execute releases the
   * connection after each request so the pool is not drained.
   */
  private final CloseableHttpClient _client = HttpClients.createDefault();
  // Not daemon threads, so that a call made just before the command-line tool ends still reaches
  // the server; an idle thread ends after a second.
  private final ExecutorService _executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1L,
      TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
      new ThreadFactoryBuilder().setNameFormat("crashlytics-webapi-%d").build());

  /**
   * Volatile so that a user or token set on a pool thread is seen by threads that later apply
   * headers.
   */
  private volatile User _currentUser;
  private volatile OAuthClient.Token _oauthToken;
  /**
   * Memoized results of getOrgs, getFeatures and the app lookups; read and written under the
   * instance lock and emptied by logout so a following login starts without them.
   */
  private List<Organization> _orgs;
  private Features _features;
  private final Map<String, App> _apps = new HashMap<String, App>();

  /**
   * Optional client-description values; each non-null one becomes a header on every request
   * through applyCommonHeadersTo.
   */
  private String _userAgent;
  private String _clientType;
  private String _clientVersion;
  private String _environmentId;
  private String _environmentVersion;
  private String _toolId;
  private String _toolVersion;
  private String _operatingSystem;

  public RestfulWebApi(String baseUrl, String codeMappingUrl, String distributionUploadsUrl,
      AuthType authType, DefaultProxyFactory proxyFactory) {
    _baseUrl = baseUrl;
    _codeMappingUrl = codeMappingUrl;
    _distributionUploadsUrl = distributionUploadsUrl;
    _authType = authType;
    _proxyFactory = proxyFactory;
    // Runs last so _authType is already set; a restored user lets calls authenticate without
    // logging in again.
    loadCachedUser();
  }

  private void loadCachedUser() {
    // A RuntimeException from an unreadable cache is logged and leaves the instance logged out
    // rather than failing construction.
    try {
      if (_authType == AuthType.OAUTH) {
        Optional<Pair<OAuthClient.Token, User>> cached = _cache.loadCachedOauthUser();
        if (cached.isPresent()) {
          _oauthToken = cached.get().fst;
          _currentUser = cached.get().snd;
        }
      } else if (_authType == AuthType.LEGACY) {
        JSONAware cached = _cache.loadCachedLegacyUser();
        // Anything other than a JSON object, including nothing cached, leaves the user null.
        if (cached instanceof JSONObject) {
          _currentUser = _cache.updateUserCache((JSONObject) cached, false);
        }
      }
    } catch (RuntimeException e) {
      DeveloperTools.logW("Crashlytics could not read the cached user", e);
    }
  }

  // ---------------------------------------------------------------- requests

  private static class Response {
    /**
     * Status and the whole body, copied before the connection is released so callers can inspect
     * the body after execute returns.
     */
    final int status;
    final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }

    boolean isSuccess() {
      // Any 2xx counts; e.g. 204 No Content succeeds, and parse then returns absent for its empty
      // body.
      return status >= 200 && status < 300;
    }
  }

  private Response execute(HttpRequestBase request) throws IOException {
    // The proxy is chosen per URL, so the three hosts can go through different proxies; with no
    // factory or a null answer the client's default routing is used.
    HttpHost proxy = _proxyFactory == null ? null
        : _proxyFactory.getProxyFor(request.getURI().toString());
    if (proxy != null) {
      request.setConfig(RequestConfig.custom().setProxy(proxy).build());
    }
    try {
      HttpResponse response = _client.execute(request);
      HttpEntity entity = response.getEntity();
      // A response without an entity becomes an empty body, which parse treats as absent on
      // success and serverMessage as no message.
      String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
      return new Response(response.getStatusLine().getStatusCode(), body);
    } finally {
      // Runs even when reading fails, returning the pooled connection; the body is already in a
      // String, so nothing reads the entity afterward.
      request.releaseConnection();
    }
  }

  @Override
  public void applyCommonHeadersTo(HttpRequestBase rawRequest) {
    // Overrides any Accept header set earlier; downloadFile resets it afterwards for binary
    // content.
    rawRequest.setHeader("Accept", MIME_TYPE_JSON);
    setHeaderIfPresent(rawRequest, "User-Agent", _userAgent);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-CLIENT-TYPE", _clientType);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-CLIENT-VERSION", _clientVersion);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-ENVIRONMENT-ID", _environmentId);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-ENVIRONMENT-VERSION", _environmentVersion);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-TOOL-ID", _toolId);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-TOOL-VERSION", _toolVersion);
    setHeaderIfPresent(rawRequest, "X-CRASHLYTICS-OS", _operatingSystem);
    // Each volatile is read once and passed down, so the null check and the header use the same
    // token and user.
    applyAuthTo(rawRequest, _oauthToken, _currentUser);
  }

  /**
   * Under OAUTH a missing token adds no header at all; the developer-token header is used for
   * LEGACY and NONE alike, when the user carries a token.
   */
  private void applyAuthTo(HttpRequestBase request, OAuthClient.Token oauthToken, User user) {
    if (_authType == AuthType.OAUTH && oauthToken != null) {
      request.setHeader("Authorization", "Bearer " + oauthToken.token);
    } else if (_authType != AuthType.OAUTH && user != null && user.getToken() != null) {
      setHeaderIfPresent(request, HEADER_DEVELOPER_TOKEN, user.getToken().token);
    }
  }

  /**
   * setHeader replaces any earlier value of the same name, so a later call wins, as sendFile
   * relies on for User-Agent.
   */
  private static void setHeaderIfPresent(HttpRequestBase request, String name, String value) {
    if (value != null) {
      request.setHeader(name, value);
    }
  }

  /**
   * Sends the request once more with a refreshed token when an OAuth access token was refused.
   * A 2xx answer gives its JSON (absent when the body is empty), a 404 gives absent, a 401 throws
   * {@link AuthenticationException} and any other answer an IOException.
   */
  @Override
  public <T extends JSONAware> Optional<T> requestJSON(HttpRequestBase rawRequest,
      Map<String, String> headers) throws IOException, AuthenticationException {
    // When called after applyCommonHeadersTo, as get, post and send do, these headers can replace
    // the Accept or auth headers.
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        rawRequest.setHeader(header.getKey(), header.getValue());
      }
    }
    Response response = execute(rawRequest);
    // Only one retry: refreshOAuthToken returns false outside OAUTH or without a refresh token,
    // and a second 401 falls through to parse, which throws.
    if (response.status == HttpStatus.SC_UNAUTHORIZED && refreshOAuthToken()) {
      // The auth header must be rewritten because the request still carries the refused bearer
      // token; the same request object is sent again, and the StringEntity bodies built by send
      // are repeatable.
      applyAuthTo(rawRequest, _oauthToken, _currentUser);
      response = execute(rawRequest);
    }
    return parse(rawRequest, response);
  }

  @SuppressWarnings("unchecked")
  private <T extends JSONAware> Optional<T> parse(HttpRequestBase request, Response response)
      throws IOException, AuthenticationException {
    // 401 and 404 are checked before the 2xx test, so a missing resource reads as absent rather
    // than as an error.
    if (response.status == HttpStatus.SC_UNAUTHORIZED) {
      throw new AuthenticationException("Unauthorized: " + request.getMethod() + " "
          + request.getURI() + errorMessageIn(response));
    }
    if (response.status == HttpStatus.SC_NOT_FOUND) {
      return Optional.absent();
    }
    if (!response.isSuccess()) {
      throw new IOException(request.getMethod() + " " + request.getURI() + " returned "
          + response.status + errorMessageIn(response));
    }
    // A 2xx with a blank body, such as a 204 after a DELETE, is absent rather than a parse error.
    if (response.body.trim().isEmpty()) {
      return Optional.absent();
    }
    // json-simple's JSONValue.parse yields null for malformed text, and a bare number or string is
    // not JSONAware, so both end as an IOException.
    Object json = JSONValue.parse(response.body);
    if (!(json instanceof JSONAware)) {
      throw new IOException("Not a JSON response from " + request.getURI());
    }
    // The cast is unchecked: if the server sends an array where the caller's T is JSONObject, the
    // ClassCastException appears at the caller's assignment.
    return Optional.of((T) json);
  }

  /**
   * Gives a suffix ready to append, e.g. ": invalid key" for a body of {"message":"invalid key"},
   * or an empty string.
   */
  private static String errorMessageIn(Response response) {
    Optional<String> message = serverMessage(response);
    return message.isPresent() ? ": " + message.get() : "";
  }

  private static Optional<String> serverMessage(Response response) {
    // Non-JSON bodies, such as an HTML error page, parse to null or to something other than a
    // JSONObject and give no message.
    Object json = JSONValue.parse(response.body);
    if (json instanceof JSONObject && ((JSONObject) json).get("message") != null) {
      return Optional.of(((JSONObject) json).get("message").toString());
    }
    return Optional.absent();
  }

  /**
   * Synchronized so that two threads refused at once do not refresh at the same time; the second
   * one then refreshes again using the token the first stored.
   */
  private synchronized boolean refreshOAuthToken() {
    // Without a refresh token or a user the caller's 401 stands; a refresh is never tried under
    // LEGACY or NONE.
    if (_authType != AuthType.OAUTH || _oauthToken == null || _oauthToken.refreshToken == null
        || _currentUser == null) {
      return false;
    }
    try {
      // The stored token is replaced first and then handed to the cache along with the user,
      // keeping the persisted pair in step.
      _oauthToken = new OAuthClient(_baseUrl, _client).refreshToken(_oauthToken);
      _currentUser = _cache.refreshUserCache(_currentUser, _oauthToken);
      return true;
    } catch (IOException e) {
      // A failed refresh is logged, not thrown; the caller then reports the original 401 as an
      // AuthenticationException.
      DeveloperTools.logW("Crashlytics could not refresh the OAuth token", e);
    } catch (AuthenticationException e) {
      DeveloperTools.logW("Crashlytics could not refresh the OAuth token", e);
    }
    return false;
  }

  @Override
  public <T extends JSONAware> Optional<T> get(String urlString) throws IOException,
      AuthenticationException {
    HttpGet request = new HttpGet(urlString);
    applyCommonHeadersTo(request);
    return requestJSON(request, null);
  }

  @Override
  public <T extends JSONAware> Optional<T> post(String urlString) throws IOException,
      AuthenticationException {
    // A POST with no body, for calls whose whole meaning is in the URL.
    HttpPost request = new HttpPost(urlString);
    applyCommonHeadersTo(request);
    return requestJSON(request, null);
  }

  private <T extends JSONAware> Optional<T> send(HttpEntityEnclosingRequestBase request,
      JSONObject body) throws IOException, AuthenticationException {
    applyCommonHeadersTo(request);
    // The body is serialized once into a repeatable StringEntity, which the retry in requestJSON
    // can resend.
    request.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
    return requestJSON(request, null);
  }

  /**
   * Turns the absent results of parse (a 404 or an empty 2xx body) into an IOException naming what
   * was expected, for calls that cannot go on without data.
   */
  private <T extends JSONAware> T require(Optional<T> json, String what) throws IOException {
    if (!json.isPresent()) {
      throw new IOException("The web API returned no " + what);
    }
    return json.get();
  }

  private static String enc(String pathSegment) {
    try {
      // URLEncoder does form encoding, where a space becomes '+'; replacing it with %20 fits a
      // path segment, e.g. "My App" becomes My%20App, and "/" becomes %2F. String.valueOf turns a
      // null id into the text null instead of a NullPointerException.
      return URLEncoder.encode(String.valueOf(pathSegment), "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      // The JVM always supports UTF-8, so this cannot happen in practice.
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------- users

  @Override
  public void logout() {
    // Clears the stored login for the current auth type, then the in-memory credentials, so later
    // headers carry none.
    _cache.clearUserCache(_authType);
    _currentUser = null;
    _oauthToken = null;
    // The memoized values are guarded by the instance lock like the synchronized getters that fill
    // them; the volatile credentials need no lock.
    synchronized (this) {
      _orgs = null;
      _features = null;
      _apps.clear();
    }
  }

  @Override
  public User authenticateUser(String username, String password) throws IOException {
    try {
      if (_authType == AuthType.OAUTH) {
        // Password grant: OAuthClient exchanges the credentials for a token, then
        // userForOAuthToken fetches the profile with it; the token is stored only after the
        // profile call succeeds.
        OAuthClient.Token token = new OAuthClient(_baseUrl, _client)
            .requestToken(username, password);
        return userForOAuthToken(token);
      }
      JSONObject credentials = new JSONObject();
      credentials.put(JSON_USER_EMAIL, username);
      credentials.put(JSON_USER_PASSWORD, password);
      // Legacy session login posts the email and password as JSON; a 404 or an empty body becomes
      // an IOException through require.
      JSONObject json = require(send(new HttpPost(_baseUrl + SESSION_PATH), credentials),
          "session");
      _currentUser = _cache.updateUserCache(json, _authType == AuthType.LEGACY);
      return _currentUser;
    } catch (AuthenticationException e) {
      // rejected credentials give no user; an unreachable server stays an IOException
      DeveloperTools.logD("Crashlytics could not log in " + username + ": " + e.getMessage());
      // null signals rejected credentials, e.g. asyncAuthenticate passes it to onAuthenticated
      // rather than to onAuthenticateException.
      return null;
    }
  }

  private User userForOAuthToken(OAuthClient.Token token)
      throws IOException, AuthenticationException {
    HttpGet request = new HttpGet(_baseUrl + USERS_ME_PATH);
    applyCommonHeadersTo(request);
    // Set after the common headers so this new token replaces any bearer header from an earlier
    // login.
    request.setHeader("Authorization", "Bearer " + token.token);
    // Sent through execute and parse directly, not requestJSON, so a 401 here gets no refresh
    // retry and reaches the caller as an AuthenticationException.
    JSONObject json = require(parse(request, execute(request)), "user");
    _oauthToken = token;
    _currentUser = _cache.updateUserCache(json, token, true);
    return _currentUser;
  }

  @Override
  public void asyncAuthenticate(final String username, final String password,
      final ApiCallback apiCall) {
    // Runs on the pool; both outcomes reach the callback on that pool thread, not on the caller's
    // thread.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          apiCall.onAuthenticated(RestfulWebApi.this, authenticateUser(username, password));
        } catch (Exception e) {
          // Catches Exception, including IOException and runtime errors, so the callback hears
          // back in either case.
          apiCall.onAuthenticateException(RestfulWebApi.this, e);
        }
      }
    });
  }

  @Override
  public User authenticateWithToken(String token) throws IOException {
    try {
      if (_authType == AuthType.OAUTH) {
        // The string is wrapped as a bearer token and checked against the users/me endpoint.
        return userForOAuthToken(new OAuthClient.Token(token, null, "bearer", null));
      }
      HttpGet request = new HttpGet(_baseUrl + SESSION_PATH);
      applyCommonHeadersTo(request);
      // Overrides any developer token from the current user, so the session is looked up for the
      // given token.
      request.setHeader(HEADER_DEVELOPER_TOKEN, token);
      JSONObject json = require(parse(request, execute(request)), "session");
      _currentUser = _cache.updateUserCache(json, _authType == AuthType.LEGACY);
      return _currentUser;
    } catch (AuthenticationException e) {
      // Unlike authenticateUser, a refused token is an error here rather than a null user.
      throw new IOException("Crashlytics could not log in with the stored token", e);
    }
  }

  @Override
  public boolean verifyCredentials(String username, String password) throws IOException {
    try {
      if (_authType == AuthType.OAUTH) {
        // Only the outcome matters; the token is discarded and the logged-in state does not
        // change.
        new OAuthClient(_baseUrl, _client).requestToken(username, password);
        return true;
      }
      // Built by hand without applyCommonHeadersTo, so no Accept, client or existing token headers
      // go with the check.
      HttpPost request = new HttpPost(_baseUrl + SESSION_PATH);
      JSONObject credentials = new JSONObject();
      credentials.put(JSON_USER_EMAIL, username);
      credentials.put(JSON_USER_PASSWORD, password);
      request.setEntity(new StringEntity(credentials.toJSONString(),
          ContentType.APPLICATION_JSON));
      // parse throws on 401 or another non-2xx status; a 404 returns absent, and this method still
      // returns true.
      parse(request, execute(request));
      return true;
    } catch (AuthenticationException e) {
      throw new IOException("The credentials of " + username + " were not accepted", e);
    }
  }

  @Override
  public void asyncAuthenticateWithToken(final String token, final ApiCallback apiCall) {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          apiCall.onAuthenticated(RestfulWebApi.this, authenticateWithToken(token));
        } catch (Exception e) {
          apiCall.onAuthenticateException(RestfulWebApi.this, e);
        }
      }
    });
  }

  @Override
  public User getCurrentUser() {
    return _currentUser;
  }

  @Override
  public User refreshLegacyUser() throws IOException, AuthenticationException {
    // The user only gates the call; the request itself authenticates with whatever token the
    // headers carry.
    if (_currentUser == null) {
      throw new AuthenticationException("No user is logged in");
    }
    // Goes through get, so an OAUTH 401 gets the refresh retry.
    JSONObject json = require(this.<JSONObject>get(_baseUrl + SESSION_PATH), "session");
    _currentUser = _cache.updateUserCache(json, _authType == AuthType.LEGACY);
    return _currentUser;
  }

  // ---------------------------------------------------------------- organizations and apps

  @Override
  public synchronized Features getFeatures(boolean refresh)
      throws IOException, AuthenticationException {
    // Three levels: the memoized field, then the disk cache, then the server; refresh=true skips
    // the first two. The whole method holds the instance lock, so other synchronized calls wait
    // during the network request.
    if (!refresh && _features != null) {
      return _features;
    }
    if (!refresh) {
      JSONAware cached = _cache.loadCachedFeatures();
      if (cached instanceof JSONObject) {
        _features = _cache.updateFeaturesCache(Optional.of((JSONObject) cached), false);
        return _features;
      }
    }
    // get may return absent (a 404 or an empty body); it is still passed to updateFeaturesCache,
    // unlike orgs, which require a value.
    Optional<JSONObject> json = get(_baseUrl + FEATURES_PATH);
    _features = _cache.updateFeaturesCache(json, true);
    return _features;
  }

  @Override
  public synchronized List<Organization> getOrgs(boolean refresh)
      throws IOException, AuthenticationException {
    // Same three levels as getFeatures, under the same instance lock.
    if (!refresh && _orgs != null) {
      return _orgs;
    }
    if (!refresh) {
      JSONAware cached = _cache.loadCachedOrgs();
      if (cached instanceof JSONArray) {
        _orgs = _cache.updateOrgsCache((JSONArray) cached, false);
        return _orgs;
      }
    }
    Optional<JSONArray> json = get(_baseUrl + ORGANIZATIONS_PATH);
    // A missing list is an IOException, and the memoized value stays as it was.
    _orgs = _cache.updateOrgsCache(require(json, "organizations"), true);
    return _orgs;
  }

  @Override
  public Organization getOrg(String oid) throws IOException, AuthenticationException {
    // Not memoized; getApp falls back to this when the app's organization is not in the list from
    // getOrgs.
    JSONObject json = require(this.<JSONObject>get(_baseUrl + ORGANIZATIONS_PATH + "/"
        + enc(oid)), "organization " + oid);
    return new Organization(json);
  }

  @Override
  public Map<String, Object> getEnrollments(Organization org)
      throws IOException, AuthenticationException {
    Optional<JSONObject> json = get(_baseUrl + ORGANIZATIONS_PATH + "/" + enc(org.getId())
        + "/enrollments");
    // orNull passes null on for a 404 or an empty answer.
    return new EnrollmentsJsonTransform().createEnrollmentsFrom(json.orNull());
  }

  @Override
  public void fetchApps(final ApiCallback apiCall) {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // Lists the apps of every organization through getOrgs(false), so a cached organization
          // list is reused; the debug flag is false.
          apiCall.onRetrievedApps(RestfulWebApi.this, getApps(false));
        } catch (Exception e) {
          apiCall.onAppException(RestfulWebApi.this, e);
        }
      }
    });
  }

  @Override
  public List<App> getApps(Organization org, boolean isDebugSession)
      throws IOException, AuthenticationException {
    // The debug flag goes into the query as the text true or false.
    JSONArray json = require(this.<JSONArray>get(_baseUrl + ORGANIZATIONS_PATH + "/"
        + enc(org.getId()) + "/apps?debug=" + isDebugSession), "apps");
    List<App> apps = new ArrayList<App>();
    for (Object o : json) {
      App app = new App((JSONObject) o, org);
      apps.add(app);
      // The lock is taken per put rather than around the HTTP call, so other synchronized members
      // are not blocked during the request.
      synchronized (this) {
        _apps.put(app.getId(), app);
      }
    }
    return apps;
  }

  @Override
  public List<App> getApps(boolean isDebugSession) throws IOException, AuthenticationException {
    List<App> apps = new ArrayList<App>();
    // One request per organization, in order; any failure aborts the whole list with no partial
    // result.
    for (Organization org : getOrgs(false)) {
      apps.addAll(getApps(org, isDebugSession));
    }
    return apps;
  }

  @Override
  public App getApp(String appId, boolean refresh) throws IOException, AuthenticationException {
    synchronized (this) {
      // Only the cache check is locked; two concurrent misses both fetch, and the later put wins.
      if (!refresh && _apps.containsKey(appId)) {
        return _apps.get(appId);
      }
    }
    JSONObject json = require(this.<JSONObject>get(_baseUrl + APPS_PATH + "/" + enc(appId)),
        "app " + appId);
    String orgId = (String) json.get("organization_id");
    // The organization is taken from the cached list when it has a matching id; otherwise it is
    // fetched by id with getOrg.
    Organization org = null;
    for (Organization candidate : getOrgs(false)) {
      if (candidate.getId().equals(orgId)) {
        org = candidate;
      }
    }
    App app = new App(json, org != null ? org : getOrg(orgId));
    synchronized (this) {
      _apps.put(appId, app);
    }
    return app;
  }

  @Override
  public List<Issue> getIssues(App app, boolean isDebugSession)
      throws IOException, AuthenticationException {
    // Nested under the app's organization and the app, both encoded as path segments.
    JSONArray json = require(this.<JSONArray>get(_baseUrl + ORGANIZATIONS_PATH + "/"
        + enc(app.getOrganization().getId()) + "/apps/" + enc(app.getId())
        + "/issues?debug=" + isDebugSession), "issues");
    List<Issue> issues = new ArrayList<Issue>();
    for (Object o : json) {
      issues.add(new Issue((JSONObject) o, app));
    }
    return issues;
  }

  @Override
  public Optional<InstallIntent> getInstallIntent() throws IOException, AuthenticationException {
    Optional<JSONObject> json = get(_baseUrl + INSTALL_INTENT_PATH);
    if (!json.isPresent()) {
      return Optional.absent();
    }
    // fromJson may give null, which fromNullable turns into absent.
    return Optional.fromNullable(InstallIntent.fromJson(json.get().toJSONString()));
  }

  @Override
  public void deleteInstallIntent() throws IOException, AuthenticationException {
    HttpDelete request = new HttpDelete(_baseUrl + INSTALL_INTENT_PATH);
    applyCommonHeadersTo(request);
    // The result is ignored; a 204 or a 404 both return normally, while 401 and other errors
    // throw.
    requestJSON(request, null);
  }

  @Override
  public Optional<KitAccount> getTwitterToken(Organization org) throws AuthenticationException {
    try {
      Optional<JSONObject> json = get(_baseUrl + ORGANIZATIONS_PATH + "/" + enc(org.getId())
          + "/twitter_token");
      if (!json.isPresent()) {
        return Optional.absent();
      }
      // A plain Gson instance, not the shared one with the epoch date adapter.
      TwitterToken token = new Gson().fromJson(json.get().toJSONString(), TwitterToken.class);
      return Optional.of(token.asKitAccount());
    } catch (IOException e) {
      // Network failures are logged and give absent, so only an AuthenticationException reaches
      // the caller.
      DeveloperTools.logW("Crashlytics could not get the Twitter token of " + org, e);
      return Optional.absent();
    }
  }

  @Override
  public List<TermsOfService> getTerms() throws IOException, AuthenticationException {
    List<TermsOfService> terms = new ArrayList<TermsOfService>();
    // Each element is re-serialized to text and read by the type's own fromJson; a non-object
    // element throws ClassCastException.
    for (Object o : require(this.<JSONArray>get(_baseUrl + TERMS_PATH), "terms")) {
      terms.add(TermsOfService.fromJson(((JSONObject) o).toJSONString()));
    }
    return terms;
  }

  @Override
  public List<Agreement> getAgreements() throws IOException, AuthenticationException {
    List<Agreement> agreements = new ArrayList<Agreement>();
    for (Object o : require(this.<JSONArray>get(_baseUrl + AGREEMENTS_PATH), "agreements")) {
      agreements.add(Agreement.fromJson(((JSONObject) o).toJSONString()));
    }
    return agreements;
  }

  @Override
  public Agreement updateAgreement(Agreement agreement)
      throws IOException, AuthenticationException {
    JSONObject body = new JSONObject();
    // Only the key goes in the body; the agreement's id selects the resource in the path.
    body.put("terms_of_service_key", agreement.termsOfServiceKey);
    JSONObject json = require(send(new HttpPut(_baseUrl + AGREEMENTS_PATH + "/"
        + enc(agreement.id)), body), "agreement");
    return Agreement.fromJson(json.toJSONString());
  }

  @Override
  public Agreement createAgreement(String classification)
      throws IOException, AuthenticationException {
    JSONObject body = new JSONObject();
    body.put("classification", classification);
    JSONObject json = require(send(new HttpPost(_baseUrl + AGREEMENTS_PATH), body), "agreement");
    return Agreement.fromJson(json.toJSONString());
  }

  // ---------------------------------------------------------------- software

  @Override
  public Software getSoftwareIntegration(Organization organization, String name, String platform,
      String version) throws IOException {
    return getSoftwareIntegration(organization.getId(), name, platform, version);
  }

  /**
   * @return the software, or null if the service knows none by that name and platform
   */
  @Override
  public Software getSoftwareIntegration(String organizationId, String name, String platform,
      String version) throws IOException {
    // E.g. id 12, name android_sdk, platform android and no version give
    // {base}/api/v2/organizations/12/software/android_sdk/android with no query.
    String url = _baseUrl + ORGANIZATIONS_PATH + "/" + enc(organizationId) + "/software/"
        + enc(name) + "/" + enc(platform) + (version == null ? "" : "?version=" + enc(version));
    try {
      Optional<JSONObject> json = get(url);
      // An unknown software is answered with 404, which parse turns into absent and this line into
      // null.
      return json.isPresent() ? Software.fromJson(json.get().toJSONString()) : null;
    } catch (AuthenticationException e) {
      // The authentication error is folded into an IOException, since this signature declares only
      // that.
      throw new IOException("Crashlytics is not allowed to read " + url, e);
    }
  }

  @Override
  public Software getAndroidSDK(Organization organization, String platform) throws IOException {
    return getAndroidSDK(organization.getId(), platform);
  }

  @Override
  public Software getAndroidSDK(String organizationId, String platform) throws IOException {
    // No version, so the query part is left off.
    return getSoftwareIntegration(organizationId, "android_sdk", platform, null);
  }

  // ---------------------------------------------------------------- files

  @Override
  public boolean sendFile(URL postUrl, File file, String mimeType, String fileKey,
      Map<String, String> params, String userAgent) throws IOException {
    HttpPost request = new HttpPost(postUrl.toString());
    applyCommonHeadersTo(request);
    // Replaces the User-Agent set by applyCommonHeadersTo when a value is given; null keeps the
    // configured one.
    setHeaderIfPresent(request, "User-Agent", userAgent);
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    if (params != null) {
      for (Map.Entry<String, String> param : params.entrySet()) {
        // Text parts are UTF-8, so non-ASCII parameter values survive.
        entity.addTextBody(param.getKey(), param.getValue(),
            ContentType.TEXT_PLAIN.withCharset("UTF-8"));
      }
    }
    // The file part comes after the parameters, named by fileKey and carrying the file's own name
    // as its filename.
    entity.addBinaryBody(fileKey, file, ContentType.create(mimeType), file.getName());
    request.setEntity(entity.build());
    Response response = execute(request);
    // A refusal is logged and reported as false instead of thrown; 401 gets no special case here,
    // and transport errors still escape as IOException.
    if (!response.isSuccess()) {
      DeveloperTools.logW("Upload of " + file + " to " + postUrl + " was refused ("
          + response.status + errorMessageIn(response) + ")", null);
    }
    return response.isSuccess();
  }

  @Override
  public boolean downloadFile(URL src, File dest) throws IOException {
    HttpGet request = new HttpGet(src.toString());
    applyCommonHeadersTo(request);
    // Replaces the JSON Accept from applyCommonHeadersTo so the server may answer with any content
    // type.
    request.setHeader("Accept", "*/*");
    try {
      // Uses the client directly, not execute, so the body is streamed to disk rather than held in
      // memory as a String.
      HttpResponse response = _client.execute(request);
      // Only exactly 200 counts; e.g. a 204 gives false with nothing written.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
          || response.getEntity() == null) {
        DeveloperTools.logW("Download of " + src + " failed: " + response.getStatusLine(), null);
        return false;
      }
      if (dest.getParentFile() != null) {
        // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream fails
        // with an IOException.
        dest.getParentFile().mkdirs();
      }
      OutputStream out = new FileOutputStream(dest);
      try {
        response.getEntity().writeTo(out);
      } finally {
        // Closed even when writing fails; a partly written file may then remain at dest.
        out.close();
      }
      return true;
    } finally {
      request.releaseConnection();
    }
  }

  @Override
  public String getBaseApiUrl() {
    return _baseUrl;
  }

  @Override
  public String getCodeMappingApiUrl() {
    return _codeMappingUrl;
  }

  @Override
  public String getDistributionUploadsApiUrl() {
    return _distributionUploadsUrl;
  }

  // ---------------------------------------------------------------- beta distribution

  private String releasePath(String platform, String displayVersion, String buildVersion) {
    // E.g. platform android, display version 1.2 and build 34 give
    // {base}/spi/v1/platforms/android/releases/1.2/34.
    return _baseUrl + SPI_PATH + "/platforms/" + enc(platform) + "/releases/"
        + enc(displayVersion) + "/" + enc(buildVersion);
  }

  /**
   * A request keyed by an organization's API key and build secret. A refusal that the service
   * explains (400, 404, 422 with a message) is a {@link DadsApiException}.
   */
  private <T extends JSONAware> Optional<T> spi(HttpRequestBase request, String apiKey,
      String buildSecret, JSONObject body) throws IOException, AuthenticationException {
    // spiCall throws for 401 and for explained refusals; parse handles the rest, so an unexplained
    // 404 becomes absent and other failures an IOException.
    return parse(request, spiCall(request, apiKey, buildSecret, body));
  }

  private Response spiCall(HttpRequestBase request, String apiKey, String buildSecret,
      JSONObject body) throws IOException, AuthenticationException {
    // Common headers first, including the user's own auth, then the key pair, so both kinds of
    // credentials can travel together.
    applyCommonHeadersTo(request);
    setHeaderIfPresent(request, HEADER_API_KEY, apiKey);
    setHeaderIfPresent(request, HEADER_BUILD_SECRET, buildSecret);
    if (body != null) {
      ((HttpEntityEnclosingRequestBase) request).setEntity(
          new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
    }
    Response response = execute(request);
    if (response.status == HttpStatus.SC_UNAUTHORIZED) {
      // Called only for its 401 branch, which throws AuthenticationException; this path has no
      // token refresh.
      parse(request, response);
    }
    // Runs on the raw response, so callers that only check isSuccess, such as setReleaseNotes,
    // still get an exception for explained refusals.
    throwIfExplainedRefusal(response);
    return response;
  }

  private static void throwIfExplainedRefusal(Response response) throws DadsApiException {
    // 400, 403, 404 and 422 with a message throw; without a message they fall through, e.g. a bare
    // 404 then reads as absent in parse or as false from isSuccess.
    if (response.status == HttpStatus.SC_BAD_REQUEST || response.status == HttpStatus.SC_NOT_FOUND
        || response.status == HttpStatus.SC_FORBIDDEN || response.status == 422) {
      Optional<String> message = serverMessage(response);
      if (message.isPresent()) {
        throw new DadsApiException(message.get());
      }
    }
  }

  private static <T> T fromJson(Optional<? extends JSONAware> json, Class<T> type)
      throws IOException {
    // Absent JSON, from a 404 or an empty body, gives null; the list callers map that to an empty
    // list.
    if (!json.isPresent()) {
      return null;
    }
    try {
      return GSON.fromJson(json.get().toJSONString(), type);
    } catch (JsonParseException e) {
      throw new IOException("Unreadable " + type.getSimpleName() + " from the web API", e);
    }
  }

  /**
   * Uploads an APK as a new beta release. The callers identify the organization by its API key
   * and prove it with the build secret, which are passed as orgId and appId.
   */
  @Override
  public boolean createDistribution(String orgId, String appId, AppRelease appRelease,
      DistributionData distributionData, boolean byPassLevelTwo,
      final UploadProgressListener listener) throws AuthenticationException, IOException {
    // Goes to the uploads host, not the base URL, keyed by the encoded package name.
    HttpPost request = new HttpPost(_distributionUploadsUrl + SPI_PATH + "/platforms/"
        + PLATFORM_ANDROID + "/apps/" + enc(appRelease.packageName) + "/distributions");
    applyCommonHeadersTo(request);
    setHeaderIfPresent(request, HEADER_API_KEY, orgId);
    setHeaderIfPresent(request, HEADER_BUILD_SECRET, appId);

    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    ContentType text = ContentType.TEXT_PLAIN.withCharset("UTF-8");
    // Null fields are left out of the form rather than sent empty.
    addTextIfPresent(builder, "app[name]", appRelease.name, text);
    addTextIfPresent(builder, "app[package_name]", appRelease.packageName, text);
    addTextIfPresent(builder, "app[instance_identifier]", appRelease.instanceIdentifier, text);
    addTextIfPresent(builder, "app[display_version]", appRelease.displayVersion, text);
    addTextIfPresent(builder, "app[build_version]", appRelease.buildVersion, text);
    // Sent as the number it holds, seconds per DistributionData.
    builder.addTextBody("distributed_at", Long.toString(distributionData.distributedAt), text);
    builder.addTextBody("bypass_level_two", Boolean.toString(byPassLevelTwo), text);
    builder.addBinaryBody("distribution[file]", distributionData.file,
        ContentType.create(APK_MIME_TYPE), distributionData.file.getName());
    final HttpEntity entity = builder.build();
    // Taken from the unwrapped entity; HttpEntity reports -1 when the length is unknown, and that
    // value is then passed to the listener as the total.
    final long total = entity.getContentLength();
    // With no listener the plain entity is sent without the wrapper.
    request.setEntity(listener == null ? entity : new ProgressReportingHttpEntity(entity,
        new ProgressReportingHttpEntity.ProgressListener() {
          @Override
          public void bytesWritten(long bytesSoFar) {
            listener.bytesWritten(bytesSoFar, total);
          }
        }));

    Response response = execute(request);
    // As in spiCall: a 401 throws through parse, explained refusals throw DadsApiException, and
    // any other answer is reported by isSuccess.
    if (response.status == HttpStatus.SC_UNAUTHORIZED) {
      parse(request, response);
    }
    throwIfExplainedRefusal(response);
    return response.isSuccess();
  }

  private static void addTextIfPresent(MultipartEntityBuilder builder, String name, String value,
      ContentType type) {
    if (value != null) {
      builder.addTextBody(name, value, type);
    }
  }

  @Override
  @Deprecated
  public JSONObject inviteTester(String apiKey, String buildSecret, String email, String name)
      throws AuthenticationException, IOException {
    JSONObject body = new JSONObject();
    body.put("email", email);
    body.put("name", name);
    // The answer may be absent (a 404 without a message or an empty body), giving null.
    Optional<JSONObject> json = spi(new HttpPost(_baseUrl + SPI_PATH + "/testers"), apiKey,
        buildSecret, body);
    return json.orNull();
  }

  @Override
  public ReleaseNotes getReleaseNotes(String apiKey, String buildSecret, String platform,
      String version, String buildVersion) throws AuthenticationException, IOException {
    return fromJson(spi(new HttpGet(releasePath(platform, version, buildVersion)
        + "/release_notes"), apiKey, buildSecret, null), ReleaseNotes.class);
  }

  @Override
  public boolean setReleaseNotes(String apiKey, String buildSecret, String platform,
      String displayVersion, String buildVersion, ReleaseNotes releaseNotes)
      throws AuthenticationException, IOException {
    // The status alone decides the result; the answer body is not read.
    return spiCall(new HttpPut(releasePath(platform, displayVersion, buildVersion)
        + "/release_notes"), apiKey, buildSecret, releaseNotesJson(releaseNotes)).isSuccess();
  }

  @Override
  public boolean setBuildServerReleaseNotes(String apiKey, String buildSecret, String platform,
      String displayVersion, String buildVersion, String buildId, ReleaseNotes releaseNotes)
      throws AuthenticationException, IOException {
    return spiCall(new HttpPut(releasePath(platform, displayVersion, buildVersion) + "/builds/"
        + enc(buildId) + "/release_notes"), apiKey, buildSecret, releaseNotesJson(releaseNotes))
        .isSuccess();
  }

  /**
   * Format and body are sent as given; json-simple writes a null value as JSON null.
   */
  private static JSONObject releaseNotesJson(ReleaseNotes releaseNotes) {
    JSONObject body = new JSONObject();
    body.put("format", releaseNotes.getFormat());
    body.put("body", releaseNotes.getBody());
    return body;
  }

  @Override
  public List<ReleaseSummary> getReleaseSummaries(String apiKey, String buildSecret)
      throws AuthenticationException, IOException {
    ReleaseSummary[] summaries = fromJson(spi(new HttpGet(_baseUrl + SPI_PATH + "/releases"),
        apiKey, buildSecret, null), ReleaseSummary[].class);
    // A copy in a new ArrayList so callers can change it; the empty case is the immutable empty
    // list.
    return summaries == null ? Collections.<ReleaseSummary>emptyList()
        : new ArrayList<ReleaseSummary>(Arrays.asList(summaries));
  }

  @Override
  public Release getRelease(String apiKey, String buildSecret, String displayVersion,
      String buildVersion, String platform) throws AuthenticationException, IOException {
    return fromJson(spi(new HttpGet(releasePath(platform, displayVersion, buildVersion)), apiKey,
        buildSecret, null), Release.class);
  }

  @Override
  public Release getAccessToRelease(String apiKey, String buildSecret, String displayVersion,
      String buildVersion, String platform) throws AuthenticationException, IOException {
    return fromJson(spi(new HttpGet(releasePath(platform, displayVersion, buildVersion)
        + "/access"), apiKey, buildSecret, null), Release.class);
  }

  @Override
  @Deprecated
  public boolean updateAccess(String apiKey, String buildSecret, String displayVersion,
      String buildVersion, String platform, List<String> emails, AccessChange accessChange,
      boolean notify) throws AuthenticationException, IOException {
    // Forwards with empty group and tester lists, so only emails are sent.
    return updateAccess(apiKey, buildSecret, displayVersion, buildVersion, platform, emails,
        Collections.<String>emptyList(), Collections.<String>emptyList(), accessChange, notify);
  }

  @Override
  public boolean updateAccess(String apiKey, String buildSecret, String displayVersion,
      String buildVersion, String platform, List<String> emails, List<String> groupIds,
      List<String> userIds, AccessChange accessChange, boolean notify)
      throws AuthenticationException, IOException {
    // accessChange supplies the final path segment.
    return spiCall(new HttpPost(releasePath(platform, displayVersion, buildVersion) + "/access/"
        + accessChange.getPathComponent()), apiKey, buildSecret,
        accessJson(emails, groupIds, userIds, notify)).isSuccess();
  }

  @Override
  public boolean updateBuildServerAccess(String apiKey, String buildSecret, String platform,
      String displayVersion, String buildVersion, String buildId, List<String> emails,
      List<String> apiKeys, List<String> userIds, AccessChange accessChange,
      boolean sendNotification) throws AuthenticationException, IOException {
    // Here the apiKeys list is sent in the group_ids field, following accessJson's parameter
    // order.
    return spiCall(new HttpPost(releasePath(platform, displayVersion, buildVersion) + "/builds/"
        + enc(buildId) + "/access/" + accessChange.getPathComponent()), apiKey, buildSecret,
        accessJson(emails, apiKeys, userIds, sendNotification)).isSuccess();
  }

  private static JSONObject accessJson(List<String> emails, List<String> groupIds,
      List<String> testerIds, boolean notify) {
    JSONObject body = new JSONObject();
    // Null lists become empty arrays through toJsonArray, so all three keys are always present.
    body.put("emails", toJsonArray(emails));
    body.put("group_ids", toJsonArray(groupIds));
    body.put("tester_ids", toJsonArray(testerIds));
    body.put("send_notifications", notify);
    return body;
  }

  private static JSONArray toJsonArray(List<String> values) {
    JSONArray array = new JSONArray();
    if (values != null) {
      array.addAll(values);
    }
    return array;
  }

  @Override
  public List<Person> getPeopleInOrganization(String apiKey, String buildSecret)
      throws AuthenticationException, IOException {
    Person[] people = fromJson(spi(new HttpGet(_baseUrl + SPI_PATH + "/people"), apiKey,
        buildSecret, null), Person[].class);
    return people == null ? Collections.<Person>emptyList()
        : new ArrayList<Person>(Arrays.asList(people));
  }

  @Override
  public void asyncNotifyBuildEvent(final String packageName, final String buildId,
      final String apiKey, final Optional<String> basePackageName,
      final Optional<String> twitterId, final Optional<String> buildSecret,
      final Optional<String> details) {
    // Fire-and-forget: every failure, including refusals and a missing network, is only logged at
    // debug level.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        JSONObject body = new JSONObject();
        body.put("package_name", packageName);
        body.put("build_id", buildId);
        // Absent values are put as JSON null, so the keys are still sent.
        body.put("base_package_name", basePackageName.orNull());
        body.put("twitter_id", twitterId.orNull());
        body.put("details", details.orNull());
        try {
          // The answer is discarded.
          spi(new HttpPost(_baseUrl + SPI_PATH + "/build_events"), apiKey, buildSecret.orNull(),
              body);
        } catch (Exception e) {
          DeveloperTools.logD("Crashlytics could not report the build event of " + packageName
              + ": " + e.getMessage());
        }
      }
    });
  }

  @Override
  @Deprecated
  public void asyncNotifyBuildEvent(String packageName, String buildId, String apiKey,
      String basePackageName, String twitterId, String buildSecret, String details) {
    // Null arguments become absent.
    asyncNotifyBuildEvent(packageName, buildId, apiKey, Optional.fromNullable(basePackageName),
        Optional.fromNullable(twitterId), Optional.fromNullable(buildSecret),
        Optional.fromNullable(details));
  }

  // ---------------------------------------------------------------- settings

  @Override
  public void setUserAgent(String userAgent) {
    // Takes effect on the next request whose headers are applied; requests already built keep
    // their headers.
    _userAgent = userAgent;
  }

  @Override
  public void setClientType(String clientType) {
    _clientType = clientType;
  }

  @Override
  public void setClientVersion(String clientVersion) {
    _clientVersion = clientVersion;
  }

  @Override
  public void setEnvironmentId(String environment) {
    _environmentId = environment;
  }

  @Override
  public void setEnvironmentVersion(String environment) {
    _environmentVersion = environment;
  }

  @Override
  public void setToolId(String toolId) {
    _toolId = toolId;
  }

  @Override
  public void setToolVersion(String toolVersion) {
    _toolVersion = toolVersion;
  }

  @Override
  public void setOperatingSystem(String operatingSystem) {
    _operatingSystem = operatingSystem;
  }

  @Override
  public String toString() {
    // Only the auth type and the three URLs appear; credentials are not part of the text.
    return "RestfulWebApi[" + _authType + ", api=" + _baseUrl + ", cm=" + _codeMappingUrl
        + ", distribution uploads=" + _distributionUploadsUrl + "]";
  }
}
