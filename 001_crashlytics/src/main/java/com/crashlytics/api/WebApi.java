package com.crashlytics.api;

import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Abstraction that provides common access to web based APIs.
 */
public interface WebApi extends RestfulService {

  /**
   * The only status defined so far is CONFIGURED.
   */
  public static enum AppStatus { CONFIGURED }

  /**
   * The user id and org id both map to "id", and the user and org names both map to "name"; these
   * keys belong to different JSON objects.
   */
  public static final String JSON_USER_ID = "id";
  public static final String JSON_USER_EMAIL = "email";
  public static final String JSON_USER_NAME = "name";
  public static final String JSON_USER_PASSWORD = "password";
  /**
   * The Fabric-enabled flag is read from the "sdk_account" key, and a missing key is treated as
   * false by the cache.
   */
  public static final String JSON_FABRIC_ENABLED = "sdk_account";
  /**
   * The legacy session token is read from the "token" key of the user JSON.
   */
  public static final String JSON_SESSION_TOKEN = "token";

  public static final String JSON_ORGS_ARRAY = "organizations";

  public static final String JSON_ORG_ID = "id";
  public static final String JSON_ORG_ALIAS = "alias";
  public static final String JSON_ORG_APPS_COUNTS = "apps_counts";
  public static final String JSON_ORG_NAME = "name";
  public static final String JSON_ORG_API_KEY = "api_key";
  public static final String JSON_ORG_BUILD_SECRET = "build_secret";
  public static final String JSON_ORG_ENROLLMENTS = "enrollments";

  public static final String JSON_PLATFORM_ANDROID = "android";
  public static final String JSON_SDK_ORGANIZATION = "sdk_organization";

  /**
   * These defaults pair with getBaseApiUrl, getCodeMappingApiUrl and getDistributionUploadsApiUrl,
   * which may return other hosts.
   */
  public static final String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";
  public static final String DEFAULT_CODEMAPPING_API_URL = "https://cm.crashlytics.com";
  public static final String DEFAULT_DISTRIBUTION_UPLOADS_API_URL =
      "https://distribution-uploads.crashlytics.com";
  public static final String ARTIFACTORY_AUTH_ENDPOINT =
      "https://android-sdk.crashlytics.com/twittersdk/api/repositories";

  /**
   * The sign-up and security links use plain http while the other hosts use https.
   */
  public static final String URL_SIGNUP = "http://www.crashlytics.com";
  public static final String URL_SIGNUP_FABRIC = "https://fabric.io";
  public static final String BASE_URL = "https://crashlytics.com";
  public static final String URL_FORGOT_PW_SUFFIX = "/accounts/password/new";
  public static final String URL_SECURITY = "http://crash.io/LKHyRj";
  public static final String URL_MAVEN = "https://crashlytics.com/downloads/maven";

  public static final String MIME_TYPE_ZIP = "application/zip";
  public static final String MIME_TYPE_GZIP = "application/x-gzip";
  public static final String MIME_TYPE_JSON = "application/json";

  public static final String PLATFORM_ANDROID = "android";

  /** Supported builder API access change operations */
  public static enum AccessChange {
    /**
     * The lowercase path component is inserted into the access change resource path.
     */
    ENABLE("enable"),
    DISABLE("disable");

    private final String _pathComponent;

    AccessChange(String pathComponent) {
      _pathComponent = pathComponent;
    }

    public String getPathComponent() {
      return _pathComponent;
    }
  };

  /**
   * Set request headers which are shared by all requests to the Web API.
   *
   * @param rawRequest The base HTTP request.
   */
  public void applyCommonHeadersTo(HttpRequestBase rawRequest);

  /**
   * A convenience method to retrieve JSON objects from the Web API.
   *
   * @param rawRequest The request.
   * @param headers HTTP headers (may be null)
   * @param <T> The desired type
   * @return The JSON type
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException if unauthenticced
   */
  public <T extends JSONAware> Optional<T> requestJSON(HttpRequestBase rawRequest,
      Map<String, String> headers) throws IOException, AuthenticationException;

  /** Clears any existing session authentication. */
  public void logout();

  /**
   * Logs in a user.
   *
   * @param username The user name to use.
   * @param password The password to use.
   * @return The authenticated user, or null if the credentials were rejected
   *
   * @throws IOException if unreachable
   */
  public User authenticateUser(String username, String password) throws IOException;

  /**
   * Asynchronous {@link #authenticateUser(String, String) user authentication}.
   * A {@link com.crashlytics.api.RestfulWebApi.ApiCallback} must be provided to receive network
   * responses. {@link com.crashlytics.api.RestfulWebApi.ApiCallback#onAuthenticated} is called when
   * the response is received.
   *
   * @param username The user name to use
   * @param password The password to use
   * @param apiCall Responds to the response
   */
  public void asyncAuthenticate(String username, String password, ApiCallback apiCall);

  /**
   * Logs in a user with an OAuth token.
   *
   * @param token An OAuth2 token to use
   * @return The authenticated user
   *
   * @throws IOException if unreachable
   */
  public User authenticateWithToken(String token) throws IOException;

  /**
   * Hits the get user end-point to verify the provided user credentials.
   *
   * @param username provided user name
   * @param password provided password
   * @return true if credentials are valid
   *
   * @throws  IOException if credentials are invalid
   */
  public boolean verifyCredentials(String username, String password) throws IOException;

  /**
   * An asynchronous {@link #authenticateWithToken OAuth2 authentication}.
   * A {@link com.crashlytics.api.RestfulWebApi.ApiCallback} must be provided to receive network
   * responses. {@link com.crashlytics.api.RestfulWebApi.ApiCallback#onAuthenticated} is called when
   * the response is received.
   *
   * @param token An OAuth token to use
   * @param apiCall Responds to the results of the network conversation
   */
  public void asyncAuthenticateWithToken(String token, ApiCallback apiCall);

  /**
   * Retrieves the {@link Features} associated with the current user.
   *
   * @return The features of the current user
   *
   * @throws IOException if the features couldn't be completed
   */
  public Features getFeatures(boolean refresh) throws IOException, AuthenticationException;

  /**
   * Retrieves {@link Organization organization} liasons for the current user.
   *
   * @return The new list of organizations
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException when unauthenticated
   */
  public List<Organization> getOrgs(boolean refresh) throws IOException, AuthenticationException;

  /**
   * Asynchronous retrieval of apps.
   *
   * @param apiCall Responds to the results of the network conversation
   */
  public void fetchApps(ApiCallback apiCall);

  /**
   * Retrieves {@link App apps} for the current user for a specific organization.
   *
   * @return The new list of apps
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException when unauthenticated
   */
  public List<App> getApps(Organization org, boolean isDebugSession) throws IOException,
      AuthenticationException;

  /**
   * Retrieves {@link InstallIntent install intent}, if available
   *
   * @return installIntent if available
   *
   * @throws IOException if unreachable or not found
   * @throws AuthenticationException when unauthenticated
   */
  public Optional<InstallIntent> getInstallIntent() throws IOException, AuthenticationException;

  /**
   * Delete an install intent from the server
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException when unauthenticated
   */
  public void deleteInstallIntent() throws IOException, AuthenticationException;

  /**
   * Retrieves a list of {@link App apps} associated with the current {@link User user}.
   *
   * @return The new list of apps
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException when unauthenticated
   */
  public List<App> getApps(boolean isDebugSession) throws IOException, AuthenticationException;

  /**
   * Retrieves a list of {@link Issue issues} associated to the supplied {@link App app}.
   *
   * @param app The app id to query issues for
   *
   * @return The new list of issues
   *
   * @throws IOException if unreachable
   * @throws AuthenticationException when unauthenticated
   */
  public List<Issue> getIssues(App app, boolean isDebugSession) throws IOException,
      AuthenticationException;

  /**
   * Uploads a file.
   *
   * @param postUrl The Url to post to
   * @param file The local file to use
   * @param mimeType The mime-type of the file
   * @param fileKey The name of the file
   * @param params Any extra parameters that should be appended to the 'file' parameter
   * @param userAgent The user agent to send
   *
   * @return False - if the upload failed in any way
   *
   * @throws IOException If a connection couldn't be established
   */
  public boolean sendFile(URL postUrl, File file, String mimeType, String fileKey,
      Map<String, String> params, String userAgent) throws IOException;

  /**
   * Downloads the intended resource to a local location.
   *
   * @param src The resource
   * @param dest The intended destination for the file
   *
   * @return True if was able to download the file
   * @throws IOException if writing to a file fails
   */
  public boolean downloadFile(URL src, File dest) throws IOException;

  /**
   * Gets an archive for a corresponding Sofware compatible with the specified platform. This does
   * not replicate remote contents locally; it allows you to access an archive for a given platform
   * of a SoftwareIntegration.
   *
   * @param organization The organization to query
   * @param name The software name (example - "fabric")
   * @param platform The platform to use (example - "android_arm")
   * @param version The version of the software (example - "1.2.6")
   *
   * @return The SoftwareArchive with current download settings for the software
   *
   * @throws IOException if resolving the associated archive failed all together
   */
  public Software getSoftwareIntegration(Organization organization, String name, String platform,
      String version) throws IOException;

  /**
   * Similar to {@link #getSoftwareIntegration(Organization, String, String, String)}.
   *
   * @param organizationId The organization _Id_ to query
   * @param name The name of the given software (example - Fabric)
   * @param platform The platform to use (example - "android_arm")
   * @param version The version of the software (example - "1.2.6")
   *
   * @return The SoftwareArchive with current download settings for the software
   *
   * @throws IOException if resolving the associated archive failed all together
   */
  public Software getSoftwareIntegration(String organizationId, String name, String platform,
      String version) throws IOException;

  /**
   * Gets an archive for a corresponding SDK compatible with the specified platform.
   *
   * @param organization The organization to query
   * @param platform The platform to use (example - "android_arm")
   *
   * @return The SoftwareArchive with current download settings for the software
   *
   * @throws IOException if resolving the associated archive failed all together
   */
  public Software getAndroidSDK(Organization organization, String platform)
      throws IOException;

  /**
   * Similar to {@link #getAndroidSDK(Organization, String)}.
   *
   * @param organizationId The Organization _Id_ to query
   * @param platform The platform to use (example - "android_arm")
   *
   * @return The SoftwareArchive with current download settings for the software
   *
   * @throws IOException if resolving the associated archive failed all together
   */
  public Software getAndroidSDK(String organizationId, String platform)
      throws IOException;

  /**
   * Returns the base API URL.
   * @return The base API URL
   */
  public String getBaseApiUrl();

  /**
   * Returns the code mapping API URL.
   *
   * @return The code mapping URL
   */
  public String getCodeMappingApiUrl();

  /**
   * Returns the distribution uploads API URL.
   *
   * @return The distribution uploads URL
   */
  public String getDistributionUploadsApiUrl();

  /**
   * Gets the current user.
   * @return The user
   */
  public User getCurrentUser();

  /**
   * The setters below change values that the implementation sends with its requests.
   */
  void setUserAgent(String userAgent);

  void setClientType(String clientType);

  void setClientVersion(String clientVersion);

  void setEnvironmentId(String environment);

  void setEnvironmentVersion(String environment);

  void setToolId(String toolId);

  void setToolVersion(String toolVersion);

  void setOperatingSystem(String operatingSystem);

  /**
   * Callback closure that provides clients an interface to retrieve data from the Web API.
   */
  public interface ApiCallback {

    /**
     * Gets called by the {@link WebApi} when the {@link WebApi#asyncAuthenticateWithToken async}
     * completes.
     *
     * @param result The results of the interaction
     * @param user The user of the interaction
     */
    public void onAuthenticated(WebApi result, User user);

    /**
     * Gets called by the entity initiating the asynchronous {@link WebApi#requestJSON} request
     *
     * @param result The results of the interaction
     * @param e The exception resuling from the request
     */
    public void onAuthenticateException(WebApi result, Exception e);

    /**
     * Gets called when a {@link WebApi} receives a response after
     * {@link WebApi#getOrgs} is invoked.
     *
     * @param result The WebApi that provided the callback
     * @param orgs The list of {@link Organization}s
     */
    public void onRetrievedOrganizations(WebApi result, List<Organization> orgs);

    /**
     * Gets called by the entity initiating the asynchronous {@link WebApi#requestJSON} request
     *
     * @param result The results of the interaction
     * @param e The exception resuling from the request
     */
    public void onOrganizationException(WebApi result, Exception e);

    /**
     * Gets called when a {@link WebApi} receives a response after {@link WebApi#getApps}.
     *
     * @param result The WebApi that provided the callback
     * @param apps The apps returned from the query
     */
    public void onRetrievedApps(WebApi result, List<App> apps);

    /**
     * Gets called by the entity initiating the asynchronous {@link WebApi#requestJSON} request
     *
     * @param result The results of the interaction
     * @param e The exception resuling from the request
     */
    public void onAppException(WebApi result, Exception e);
  }

  /**
   * Every callback is a no-op, so a subclass overrides only the events it needs and the rest,
   * including the exception callbacks, are silently dropped.
   */
  class ApiCallbackAdapter implements ApiCallback {

    @Override public void onAuthenticated(WebApi webapi, User user) {
    }

    @Override public void onRetrievedOrganizations(WebApi webapi, List<Organization> orgs) {
    }

    @Override public void onRetrievedApps(WebApi webapi, List<App> apps) {
    }

    @Override public void onAuthenticateException(WebApi webapi, Exception e) {
    }

    @Override public void onOrganizationException(WebApi webapi, Exception e) {
    }

    @Override public void onAppException(WebApi webapi, Exception e) {
    }

  }

  /**
   * Interface to provide updates to the UI while upload progresses
   * {@link WebApi#sendFile(URL, File, String, String, Map, String)}.
   */
  public interface UploadProgressListener {

    /**
     * @param bytesWritten Number of bytes written so far
     * @param totalSize Number of bytes total to be written
     */
    void bytesWritten(long bytesWritten, long totalSize);
  }

  /**
   * Creates a distribution for the given org and app, reporting upload progress to the listener.
   */
  public boolean createDistribution(final String orgId,
      final String appId,
      AppRelease appRelease,
      DistributionData distributionData,
      final boolean byPassLevelTwo,
      final UploadProgressListener listener)
      throws AuthenticationException, IOException;

  /**
   * Invite user to join organization.
   *
   * @param apiKey organization API key
   * @param buildSecret organization build secret
   * @param email email of the invited user
   * @param name name of the invited user
   * @return server response json object
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  @Deprecated
  public JSONObject inviteTester(String apiKey, String buildSecret, String email,
      String name) throws AuthenticationException, IOException;

  /**
   * Retrieves release notes for an Android version.
   *
   * @param apiKey Organization API key
   * @param buildSecret Organization Build Secret
   * @param platform The platform psuedo-constant
   * @param version Display version
   * @param buildVersion Build version
   * @return Server response ReleaseNotes object
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public ReleaseNotes getReleaseNotes(
      String apiKey,
      String buildSecret,
      String platform,
      String version,
      String buildVersion)
      throws AuthenticationException, IOException;

  /**
   * Sets the release notes on a given platform release.
   *
   * @param apiKey Organization API key
   * @param buildSecret Organization Build Secret
   * @param platform The platform psuedo-constant
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param releaseNotes The release notes to set
   * @return true if release notes were successfully set; false otherwise
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public boolean setReleaseNotes(
      String apiKey,
      String buildSecret,
      String platform,
      String displayVersion,
      String buildVersion,
      ReleaseNotes releaseNotes)
      throws AuthenticationException, IOException;

  /**
   * Sets the release notes on a given Crashlytics BUILD SERVER release.
   *
   * @param apiKey Organization API key
   * @param buildSecret Organization Build Secret
   * @param platform The platform psuedo-constant
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param buildId Internal Crashlytics build ID for the Android build
   * @param releaseNotes The release notes to set
   * @return true if release notes were successfully set; false otherwise
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public boolean setBuildServerReleaseNotes(
      String apiKey,
      String buildSecret,
      String platform,
      String displayVersion,
      String buildVersion,
      String buildId,
      ReleaseNotes releaseNotes)
      throws AuthenticationException, IOException;

  /**
   * Retrieves the release summaries managed by the API user in an organization
   *
   * @param apiKey Organization API Key
   * @param buildSecret Organization Build Secret
   * @return ReleaseSummary object
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public List<ReleaseSummary> getReleaseSummaries(
      String apiKey,
      String buildSecret)
      throws AuthenticationException, IOException;

  /**
   * Retrieves information about a release
   *
   * @param apiKey Organization API Key
   * @param buildSecret Organization Build Secret
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param platform The platform psuedo-constant
   * @return Release object
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public Release getRelease(
      String apiKey,
      String buildSecret,
      String displayVersion,
      String buildVersion,
      String platform)
      throws AuthenticationException, IOException;

  /**
   * Retrieves information about access to a release
   *
   * @param apiKey Organization API Key
   * @param buildSecret Organization Build Secret
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param platform The platform psuedo-constant
   * @return Release object
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public Release getAccessToRelease(
      String apiKey,
      String buildSecret,
      String displayVersion,
      String buildVersion,
      String platform)
      throws AuthenticationException, IOException;

  /**
   * Changes access permissions for a release
   *
   * @param apiKey Organization API Key
   * @param buildSecret Organization Build Secret
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param platform The platform psuedo-constant
   * @param emails List of emails to change access for
   * @param accessChange Formulates the resource path to post
   * @param notify Whether the newly invited should be notified
   *
   * @return true if the server returned a 2xx response
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  @Deprecated
  public boolean updateAccess(
      String apiKey,
      String buildSecret,
      String displayVersion,
      String buildVersion,
      String platform,
      List<String> emails,
      AccessChange accessChange,
      boolean notify)
      throws AuthenticationException, IOException;

  /**
   * Changes access permissions for a release
   *
   * @param apiKey Organization API Key
   * @param buildSecret Organization Build Secret
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param platform The platform psuedo-constant
   * @param emails List of emails to change access for
   * @param groupIds List of group IDs to change access for
   * @param userIds List of user IDs to change access for
   * @param accessChange Formulates the resource path to post
   * @param notify Whether the newly invited should be notified
   *
   * @return true if the server returned a 2xx response
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public boolean updateAccess(
      String apiKey,
      String buildSecret,
      String displayVersion,
      String buildVersion,
      String platform,
      List<String> emails,
      List<String> groupIds,
      List<String> userIds,
      AccessChange accessChange,
      boolean notify)
      throws AuthenticationException, IOException;

  /**
   * Updates access permissions for an invited tester for a given Crashlytics BUILD SERVER release.
   *
   * @param apiKey Organization API key
   * @param buildSecret Organization Build Secret
   * @param platform The platform psuedo-constant
   * @param displayVersion Display version
   * @param buildVersion Build version
   * @param buildId Internal Crashlytics build ID for the Android build
   * @param emails List of emails to change access for
   * @param apiKeys List of group API keys to change access for
   * @param userIds List of user IDs to change access for
   * @param accessChange Access change being requested
   * @param sendNotification Whether the invited user should be notified
   * @return true if the server returned a 2xx response
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public boolean updateBuildServerAccess(
      String apiKey,
      String buildSecret,
      String platform,
      String displayVersion,
      String buildVersion,
      String buildId,
      List<String> emails,
      List<String> apiKeys,
      List<String> userIds,
      AccessChange accessChange,
      boolean sendNotification)
      throws AuthenticationException, IOException;

  /**
   * Retrieves a list of people (emails) in the given organization.
   *
   * @param apiKey Organization API key
   * @param buildSecret Organization Build Secret
   * @return The people in the organization
   *
   * @throws AuthenticationException if unauthorized
   * @throws IOException if unreachable or not found
   */
  public List<Person> getPeopleInOrganization(
      String apiKey,
      String buildSecret)
      throws AuthenticationException, IOException;

  /**
   * Asynchronously notify crashlytics server of a particular build event.
   *
   * @param packageName package name of the app
   * @param buildId id of the build
   * @param apiKey Organization API key
   * @param basePackageName base package name of the app, if it has one
   * @param twitterId Twitter id of the app, if it has one
   * @param buildSecret Organization Build Secret
   * @param details details of the build
   */
  public void asyncNotifyBuildEvent(
      String packageName,
      String buildId,
      String apiKey,
      Optional<String> basePackageName,
      Optional<String> twitterId,
      Optional<String> buildSecret,
      Optional<String> details);

  /**
   * @deprecated Use
   * {@link WebApi#asyncNotifyBuildEvent(String, String, String, Optional, Optional, Optional, Optional)}
   * instead.
   *
   * Asynchronously notify crashlytics server of a particular build event.
   *
   * @param packageName package name of the app
   * @param buildId id of the build
   * @param apiKey Organization API key
   * @param basePackageName base package name of the app, or null
   * @param twitterId Twitter id of the app, or null
   * @param buildSecret Organization Build Secret, or null
   * @param details details of the build, or null
   */
  @Deprecated
  public void asyncNotifyBuildEvent(
      String packageName,
      String buildId,
      String apiKey,
      String basePackageName,
      String twitterId,
      String buildSecret,
      String details);

  /**
   * Retrieves information about a specific application.
   *
   * @param appId API key of the application
   * @param refresh If {@code true}, then the cache is not checked first
   * @return An app instance
   *
   * @throws IOException if it couldn't access the application resource
   * @throws AuthenticationException
   */
  public App getApp(String appId, boolean refresh) throws IOException, AuthenticationException;

  /**
   * Retrieves information about a specific organization.
   *
   * @param oid The organization api or alias id
   * @return The organization request
   *
   * @throws IOException if it couldn't access the organization resource
   * @throws AuthenticationException
   */
  public Organization getOrg(String oid) throws IOException, AuthenticationException;

  /**
   * Get enrollments associated with supplied user and organization.
   *
   * @param org The organization
   * @return JSON Object of enrollments
   * @throws IOException if unreachable
   */
  public Map<String, Object> getEnrollments(Organization org)
      throws IOException, AuthenticationException;

  /**
   * Retrieves a compatible Twitter token, if one exists.
   *
   * @param org The organization with the Twitter Token
   * @return The Twitter token as a kit account, or absent if one doesn't exist
   *
   * @throws AuthenticationException If the request was unauthenticated
   */
  public Optional<KitAccount> getTwitterToken(Organization org) throws AuthenticationException;

  /**
   * Retrieves the most recent terms of service documents.
   *
   * @return list of terms of service
   */
  public List<TermsOfService> getTerms() throws IOException, AuthenticationException;

  /**
   * Retrieves the user information from the legacy host and updates the current user.
   *
   * @return The same user
   *
   * @throws AuthenticationException if the user is unauthenticated
   */
  public User refreshLegacyUser() throws IOException, AuthenticationException;

  /**
   * Retrieves the agreements that have not been agreed to.
   *
   * @return list of agreements
   */
  public List<Agreement> getAgreements() throws IOException, AuthenticationException;

  /**
   * Updates an agreement object with an update to the api.
   *
   * @param agreement The agreement to update.
   *
   * @return the agreement from the server.
   */
  public Agreement updateAgreement(Agreement agreement) throws IOException, AuthenticationException;

  /**
   * Creates an agreement object with an update to the api.
   *
   * @param classification The agreement title that will uniquely identify it
   *
   * @return a new agreement based on the provided classification.
   */
  public Agreement createAgreement(String classification) throws IOException, AuthenticationException;
}
