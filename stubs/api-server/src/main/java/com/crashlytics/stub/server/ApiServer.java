/*
 * Serves every route through one handler: dispatch splits and decodes the path, runs handle under
 * a lock on the server so the shared JSON state and token maps change one request at a time, and
 * turns a returned object, null or HttpError into a JSON, HTML or byte response. Logins, tokens
 * and releases live only in that in-memory state, so a restart starts again from the seed while
 * uploaded files stay under the data folder.
 */
package com.crashlytics.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the Crashlytics/Fabric web service, which cannot be reached here: the web API
 * (users, OAuth and session logins, organizations, apps, issues, terms and agreements, software
 * updates), the beta distribution service (APK uploads, release notes, testers, groups and access
 * per release), the code mapping host (deobfuscation and symbol uploads), the download host (SDK,
 * plug-in update site, plug-in release notes), the app icons, the kits API and the apps' reports
 * of their kits at start (which the kits' SDK makes on a device). One
 * JDK HttpServer on 127.0.0.1 serves all of them, so the system properties crashlytics.webApiUrl,
 * crashlytics.cmApiUrl, crashlytics.distributionUploadsApiUrl and crashlytics.kitApiUrl all point
 * at its URL. Its state is seeded from seed.json (stubs/api-server/src/main/resources, or a file
 * given on the command line), kept in memory, and uploaded files are stored under a data folder.
 *
 * <p>Run: {@code java -cp stubs/api-server/target/classes:json-simple-1.1.1.jar
 * com.crashlytics.stub.server.ApiServer PORT [DATA_DIR [SEED_FILE]]} (PORT 0 picks a free port).
 */
public class ApiServer {

  private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";
  private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
  private static final String DEVELOPER_TOKEN_HEADER = "X-CRASHLYTICS-DEVELOPER-TOKEN";
  private static final String KITS_PATH = "/api/v3/sdk/kits/android";

  private final HttpServer _server;
  private final File _dataDir;
  private final JSONObject _state;
  private final Map<String, String> _sessionTokens = new HashMap<String, String>();
  private final Map<String, String> _accessTokens = new HashMap<String, String>();
  private final Map<String, String> _refreshTokens = new HashMap<String, String>();
  private int _nextId = 1001;

  /** Thrown by handlers to answer with a status and a {"message": ...} body. */
  static class HttpError extends Exception {
    private static final long serialVersionUID = 1L;
    final int status;

    HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private ApiServer(int port, File dataDir, JSONObject seed) throws IOException {
    _dataDir = dataDir;
    _state = seed;
    for (String list : new String[] {"agreements", "releases", "code_mappings", "build_events",
        "kit_accounts", "testers", "groups", "install_intents"}) {
      if (_state.get(list) == null) {
        _state.put(list, new JSONArray());
      }
    }
    // Binds the loopback address only and speaks plain HTTP, so only processes on this machine
    // reach it, unlike the public service hosts it stands in for.
    _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    _server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        dispatch(exchange);
      }
    });
  }

  /**
   * Starts a server on 127.0.0.1.
   *
   * @param port The port, or 0 for a free one
   * @param dataDir Where uploads are stored
   * @param seedFile The seed state, or null for the seed.json on the class path
   */
  public static ApiServer start(int port, File dataDir, File seedFile) throws IOException {
    Reader reader = seedFile != null
        ? new InputStreamReader(new java.io.FileInputStream(seedFile), StandardCharsets.UTF_8)
        : new InputStreamReader(ApiServer.class.getResourceAsStream("/seed.json"),
            StandardCharsets.UTF_8);
    JSONObject seed;
    try {
      seed = (JSONObject) JSONValue.parse(reader);
    } finally {
      reader.close();
    }
    dataDir.mkdirs();
    ApiServer server = new ApiServer(port, dataDir, seed);
    server._server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    File dataDir = args.length > 1 ? new File(args[1])
        : Files.createTempDirectory("api-server").toFile();
    File seed = args.length > 2 ? new File(args[2]) : null;
    ApiServer server = start(port, dataDir, seed);
    System.out.println("API stand-in listening on " + server.getUrl() + " (data in " + dataDir
        + ")");
  }

  public int getPort() {
    return _server.getAddress().getPort();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  public File getDataDir() {
    return _dataDir;
  }

  public void stop() {
    _server.stop(0);
  }

  /** The current state (for a look from tests); read it only while no request runs. */
  public JSONObject getState() {
    return _state;
  }

  // ------------------------------------------------------------------ plumbing

  /** A request as the handlers see it. */
  static class Request {
    String method;
    List<String> path;
    Map<String, String> query = new HashMap<String, String>();
    HttpExchange exchange;
    byte[] body;

    String header(String name) {
      return exchange.getRequestHeaders().getFirst(name);
    }

    JSONObject json() throws HttpError {
      Object parsed = JSONValue.parse(new String(body, StandardCharsets.UTF_8));
      if (!(parsed instanceof JSONObject)) {
        throw new HttpError(400, "A JSON object body is required");
      }
      return (JSONObject) parsed;
    }

    Map<String, String> form() {
      return parseQuery(new String(body, StandardCharsets.UTF_8));
    }

    boolean is(String method, String... segments) {
      if (!this.method.equals(method) || path.size() != segments.length) {
        return false;
      }
      for (int i = 0; i < segments.length; i++) {
        if (!segments[i].equals("*") && !segments[i].equals(path.get(i))) {
          return false;
        }
      }
      return true;
    }
  }

  private void dispatch(HttpExchange exchange) throws IOException {
    Request request = new Request();
    request.exchange = exchange;
    request.method = exchange.getRequestMethod();
    request.path = new ArrayList<String>();
    for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
      if (!segment.isEmpty()) {
        request.path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
      }
    }
    if (exchange.getRequestURI().getRawQuery() != null) {
      request.query = parseQuery(exchange.getRequestURI().getRawQuery());
    }
    request.body = readAll(exchange.getRequestBody());
    int status;
    Object response;
    try {
      synchronized (this) {
        response = handle(request);
      }
      status = response == null ? 204 : 200;
    } catch (HttpError e) {
      status = e.status;
      JSONObject error = new JSONObject();
      error.put("message", e.getMessage());
      response = error;
    } catch (RuntimeException e) {
      status = 500;
      JSONObject error = new JSONObject();
      error.put("message", String.valueOf(e));
      response = error;
    }
    byte[] bytes;
    if (response instanceof byte[]) {
      bytes = (byte[]) response;
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    } else if (response instanceof String) {
      bytes = ((String) response).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    } else {
      bytes = response == null ? new byte[0]
          : JSONValue.toJSONString(response).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    }
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
    }
    exchange.close();
  }

  private Object handle(Request r) throws HttpError, IOException {
    List<String> p = r.path;
    if (p.isEmpty()) {
      throw new HttpError(404, "Nothing here");
    }
    if (r.is("POST", "oauth", "token")) {
      return oauthToken(r);
    }
    if (p.get(0).equals("downloads") && p.size() >= 2 && r.method.equals("GET")) {
      return download(p.subList(1, p.size()));
    }
    if (r.is("GET", "icons", "*") && find("apps", "icon_url", "/icons/" + p.get(1)) != null) {
      // the app icon the seed names: a placeholder image in the resources' icons folder
      return readAll(ApiServer.class.getResourceAsStream("/icons/" + p.get(1)));
    }
    if (p.get(0).equals("kits")) {
      return kitReleaseNotes(r);
    }
    if (p.size() >= 5 && p.subList(0, 5).equals(Arrays.asList("api", "v3", "sdk", "kits",
        "android"))) {
      return kits(r, p.subList(5, p.size()));
    }
    if (p.size() >= 3 && p.get(0).equals("api") && p.get(1).equals("v1")
        && p.get(2).equals("code_mappings")) {
      return codeMappings(r);
    }
    if (p.size() >= 2 && p.get(0).equals("api") && p.get(1).equals("v2")) {
      return webApi(r, p.subList(2, p.size()));
    }
    if (p.size() >= 2 && p.get(0).equals("spi") && p.get(1).equals("v1")) {
      return spi(r, p.subList(2, p.size()));
    }
    throw new HttpError(404, "No such resource: " + r.exchange.getRequestURI().getPath());
  }

  // ------------------------------------------------------------------ users

  private Object oauthToken(Request r) throws HttpError {
    Map<String, String> form = r.form();
    String userId;
    if ("password".equals(form.get("grant_type"))) {
      JSONObject user = userWithCredentials(form.get("username"), form.get("password"));
      userId = (String) user.get("id");
    } else if ("refresh_token".equals(form.get("grant_type"))) {
      userId = _refreshTokens.remove(form.get("refresh_token"));
      if (userId == null) {
        throw new HttpError(401, "invalid_grant");
      }
    } else {
      throw new HttpError(400, "unsupported_grant_type");
    }
    String access = UUID.randomUUID().toString();
    String refresh = UUID.randomUUID().toString();
    _accessTokens.put(access, userId);
    _refreshTokens.put(refresh, userId);
    JSONObject token = new JSONObject();
    token.put("access_token", access);
    token.put("refresh_token", refresh);
    token.put("token_type", "bearer");
    // Access tokens stay valid until the server stops, because nothing here checks this lifetime,
    // whereas OAuth 2.0 defines expires_in as the number of seconds the access token lives.
    token.put("expires_in", 3600L);
    return token;
  }

  private JSONObject userWithCredentials(String email, String password) throws HttpError {
    for (JSONObject user : list("users")) {
      if (((String) user.get("email")).equalsIgnoreCase(String.valueOf(email))
          && user.get("password").equals(password)) {
        return user;
      }
    }
    throw new HttpError(401, "Invalid email or password");
  }

  /** The user of the request's bearer or session token, or null. */
  private JSONObject currentUser(Request r) {
    String userId = null;
    String authorization = r.header("Authorization");
    if (authorization != null && authorization.startsWith("Bearer ")) {
      userId = _accessTokens.get(authorization.substring("Bearer ".length()));
    }
    String sessionToken = r.header(DEVELOPER_TOKEN_HEADER);
    if (userId == null && sessionToken != null) {
      userId = _sessionTokens.get(sessionToken);
    }
    return userId == null ? null : find("users", "id", userId);
  }

  private JSONObject requireUser(Request r) throws HttpError {
    JSONObject user = currentUser(r);
    if (user == null) {
      throw new HttpError(401, "Authentication required");
    }
    return user;
  }

  private JSONObject legacyUserJson(JSONObject user, String token) {
    JSONObject json = new JSONObject();
    json.put("id", user.get("id"));
    json.put("name", user.get("name"));
    json.put("email", user.get("email"));
    json.put("token", token);
    json.put("sdk_account", user.get("sdk_account"));
    return json;
  }

  // ------------------------------------------------------------------ web API

  private Object webApi(Request r, List<String> p) throws HttpError {
    if (r.is("POST", "api", "v2", "session")) {
      JSONObject credentials = r.json();
      JSONObject user = userWithCredentials((String) credentials.get("email"),
          (String) credentials.get("password"));
      String token = UUID.randomUUID().toString();
      _sessionTokens.put(token, (String) user.get("id"));
      return legacyUserJson(user, token);
    }
    JSONObject user = requireUser(r);
    if (r.is("GET", "api", "v2", "session")) {
      return legacyUserJson(user, r.header(DEVELOPER_TOKEN_HEADER));
    }
    if (r.is("GET", "api", "v2", "users", "me")) {
      JSONObject json = new JSONObject();
      json.put("id", user.get("id"));
      json.put("name", user.get("name"));
      json.put("sdk_account", user.get("sdk_account"));
      JSONObject identity = new JSONObject();
      identity.put("service", "email");
      identity.put("primary", Boolean.TRUE);
      identity.put("token", user.get("email"));
      JSONArray identities = new JSONArray();
      identities.add(identity);
      json.put("identities", identities);
      return json;
    }
    if (r.is("GET", "api", "v2", "features")) {
      JSONArray kitOrgs = new JSONArray();
      for (JSONObject org : orgsOf(user)) {
        if (Boolean.TRUE.equals(org.get("sdk_organization"))) {
          kitOrgs.add(org.get("id"));
        }
      }
      JSONObject features = new JSONObject();
      features.put("sdk_kits", kitOrgs);
      return features;
    }
    if (r.is("GET", "api", "v2", "organizations")) {
      JSONArray orgs = new JSONArray();
      for (JSONObject org : orgsOf(user)) {
        orgs.add(orgJson(org));
      }
      return orgs;
    }
    if (p.size() >= 2 && p.get(0).equals("organizations")) {
      JSONObject org = memberOrg(user, p.get(1));
      return organization(r, user, org, p.subList(2, p.size()));
    }
    if (r.is("GET", "api", "v2", "apps", "*")) {
      JSONObject app = find("apps", "id", p.get(1));
      if (app == null) {
        throw new HttpError(404, "No app " + p.get(1));
      }
      memberOrg(user, (String) app.get("organization_id"));
      return appJson(app);
    }
    if (p.size() == 1 && p.get(0).equals("install_intent")) {
      JSONObject intent = find("install_intents", "user_id", (String) user.get("id"));
      if (intent == null) {
        throw new HttpError(404, "No install intent");
      }
      if (r.method.equals("DELETE")) {
        list("install_intents").remove(intent);
        return null;
      }
      JSONObject json = new JSONObject();
      json.put("bundle_identifier", intent.get("bundle_identifier"));
      json.put("account_id", intent.get("account_id"));
      json.put("platform", intent.get("platform"));
      return json;
    }
    if (r.is("GET", "api", "v2", "terms")) {
      return _state.get("terms");
    }
    if (r.is("GET", "api", "v2", "agreements")) {
      JSONArray mine = new JSONArray();
      for (JSONObject agreement : list("agreements")) {
        if (agreement.get("user_id").equals(user.get("id"))) {
          mine.add(agreementJson(agreement));
        }
      }
      return mine;
    }
    if (r.is("POST", "api", "v2", "agreements")) {
      String classification = (String) r.json().get("classification");
      JSONObject agreement = new JSONObject();
      agreement.put("id", nextId("agreement"));
      agreement.put("user_id", user.get("id"));
      agreement.put("classification", classification);
      agreement.put("terms_of_service_key", latestTerms(classification).get("key"));
      agreement.put("updated_at", new Date().getTime());
      list("agreements").add(agreement);
      return agreementJson(agreement);
    }
    if (r.is("PUT", "api", "v2", "agreements", "*")) {
      JSONObject agreement = find("agreements", "id", p.get(1));
      if (agreement == null || !agreement.get("user_id").equals(user.get("id"))) {
        throw new HttpError(404, "No agreement " + p.get(1));
      }
      String key = (String) r.json().get("terms_of_service_key");
      if (find("terms", "key", key) == null) {
        throw new HttpError(422, "Unknown terms of service " + key);
      }
      agreement.put("terms_of_service_key", key);
      agreement.put("updated_at", new Date().getTime());
      return agreementJson(agreement);
    }
    throw new HttpError(404, "No such resource");
  }

  private Object organization(Request r, JSONObject user, JSONObject org, List<String> p)
      throws HttpError {
    String orgId = (String) org.get("id");
    if (p.isEmpty() && r.method.equals("GET")) {
      return orgJson(org);
    }
    if (p.equals(Arrays.asList("enrollments"))) {
      return org.get("enrollments");
    }
    if (p.equals(Arrays.asList("apps"))) {
      boolean debug = Boolean.parseBoolean(r.query.get("debug"));
      JSONArray apps = new JSONArray();
      for (JSONObject app : list("apps")) {
        if (app.get("organization_id").equals(orgId)
            && (debug || !Boolean.TRUE.equals(app.get("debug")))) {
          apps.add(appJson(app));
        }
      }
      return apps;
    }
    if (p.size() == 3 && p.get(0).equals("apps") && p.get(2).equals("issues")) {
      JSONObject app = find("apps", "id", p.get(1));
      if (app == null || !app.get("organization_id").equals(orgId)) {
        throw new HttpError(404, "No app " + p.get(1));
      }
      JSONArray issues = new JSONArray();
      for (JSONObject issue : list("issues")) {
        if (issue.get("app_id").equals(app.get("id"))) {
          JSONObject json = new JSONObject(issue);
          json.remove("app_id");
          json.put("url", absolute((String) issue.get("url")));
          issues.add(json);
        }
      }
      return issues;
    }
    if (p.equals(Arrays.asList("twitter_token"))) {
      if (org.get("twitter_token") == null) {
        throw new HttpError(404, "No Twitter token for " + org.get("name"));
      }
      return org.get("twitter_token");
    }
    if (p.size() == 3 && p.get(0).equals("software")) {
      for (JSONObject software : list("software")) {
        if (software.get("name").equals(p.get(1)) && software.get("platform").equals(p.get(2))) {
          String version = r.query.get("version");
          if (version != null
              && compareVersions(version, (String) software.get("latest_version")) >= 0) {
            throw new HttpError(404, "No newer version than " + version);
          }
          JSONObject json = new JSONObject();
          json.put("bundle_id", software.get("bundle_id"));
          json.put("latest_version", software.get("latest_version"));
          json.put("download_url", absolute("/downloads/" + software.get("file")));
          return json;
        }
      }
      throw new HttpError(404, "No software " + p.get(1) + " for " + p.get(2));
    }
    throw new HttpError(404, "No such resource");
  }

  /**
   * A file of the download host: one put into DATA_DIR/downloads, a text of the seed's
   * "downloads" (path to content), or the file of a seeded software: a jar is the SDK, its
   * manifest naming the latest version; a zip is an update site, a p2 repository offering the
   * feature named by the software's bundle_id at its latest version, with the software's plugins.
   */
  private Object download(List<String> p) throws HttpError, IOException {
    String name = String.join("/", p);
    File file = new File(new File(_dataDir, "downloads"), name);
    if (!p.contains("..") && file.isFile()) {
      return Files.readAllBytes(file.toPath());
    }
    JSONObject texts = (JSONObject) _state.get("downloads");
    if (texts != null && texts.get(name) != null) {
      return ((String) texts.get(name)).getBytes(StandardCharsets.UTF_8);
    }
    JSONObject software = find("software", "file", name);
    if (software == null) {
      throw new HttpError(404, "No download " + name);
    }
    String id = software.get("bundle_id") + ".feature.group";
    String version = (String) software.get("latest_version");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (name.endsWith(".jar")) {
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
      new JarOutputStream(bytes, manifest).close();
      return bytes.toByteArray();
    }
    // the feature: its feature.xml lists the software's plugins at any version (the installed
    // ones serve), the first one brands it
    JSONArray plugins = (JSONArray) software.get("plugins");
    String feature = (String) software.get("bundle_id");
    StringBuilder featureXml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<feature id='" + feature + "' label='" + feature + "' version='" + version + "'"
        + (plugins.isEmpty() ? "" : " plugin='" + plugins.get(0) + "'") + ">\n");
    StringBuilder pluginRequires = new StringBuilder();
    for (Object plugin : plugins) {
      featureXml.append(" <plugin id='" + plugin + "' version='0.0.0' unpack='false'/>\n");
      pluginRequires.append("<required namespace='org.eclipse.equinox.p2.iu' name='" + plugin
          + "' range='0.0.0'/>");
    }
    ByteArrayOutputStream featureJar = new ByteArrayOutputStream();
    ZipOutputStream jar = new ZipOutputStream(featureJar);
    jar.putNextEntry(new ZipEntry("feature.xml"));
    jar.write(featureXml.append("</feature>\n").toString().getBytes(StandardCharsets.UTF_8));
    jar.close();
    // a p2 repository of the feature's group unit and its feature jar unit, which p2 unzips into
    // the install's features folder
    String jarId = feature + ".feature.jar";
    String onlyFeatures = "<filter>(org.eclipse.update.install.features=true)</filter>";
    ZipOutputStream zip = new ZipOutputStream(bytes);
    zip.putNextEntry(new ZipEntry("content.xml"));
    zip.write(("<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
        + "<repository name='" + name + "' type='org.eclipse.equinox.internal.p2.metadata"
        + ".repository.LocalMetadataRepository' version='1'>\n <units size='2'>\n"
        + "  <unit id='" + id + "' version='" + version + "'>\n   <properties size='1'>"
        + "<property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>\n"
        + "   <provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + id
        + "' version='" + version + "'/></provides>\n   <requires size='" + (plugins.size() + 1)
        + "'>" + pluginRequires + "<required namespace='org.eclipse.equinox.p2.iu' name='" + jarId
        + "' range='[" + version + "," + version + "]'>" + onlyFeatures + "</required></requires>\n"
        + "  </unit>\n  <unit id='" + jarId + "' version='" + version + "'>\n   " + onlyFeatures
        + (plugins.isEmpty() ? "" : "\n   <properties size='1'><property name="
        + "'org.eclipse.update.feature.plugin' value='" + plugins.get(0) + "'/></properties>")
        + "\n   <provides size='3'><provided namespace='org.eclipse.equinox.p2.iu' name='" + jarId
        + "' version='" + version + "'/><provided namespace='org.eclipse.equinox.p2.eclipse.type'"
        + " name='feature' version='1.0.0'/><provided namespace='org.eclipse.update.feature' name='"
        + feature + "' version='" + version + "'/></provides>\n   <artifacts size='1'><artifact"
        + " classifier='org.eclipse.update.feature' id='" + feature + "' version='" + version
        + "'/></artifacts>\n   <touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>\n"
        + "   <touchpointData size='1'><instructions size='1'><instruction key='zipped'>true"
        + "</instruction></instructions></touchpointData>\n  </unit>\n </units>\n</repository>\n")
        .getBytes(StandardCharsets.UTF_8));
    zip.putNextEntry(new ZipEntry("artifacts.xml"));
    zip.write(("<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
        + "<repository name='" + name + "' type='org.eclipse.equinox.p2.artifact.repository"
        + ".simpleRepository' version='1'>\n <mappings size='1'><rule filter='(classifier="
        + "org.eclipse.update.feature)' output='${repoUrl}/features/${id}_${version}.jar'/>"
        + "</mappings>\n <artifacts size='1'><artifact classifier='org.eclipse.update.feature' id='"
        + feature + "' version='" + version + "'/></artifacts>\n</repository>\n")
        .getBytes(StandardCharsets.UTF_8));
    zip.putNextEntry(new ZipEntry("features/" + feature + "_" + version + ".jar"));
    zip.write(featureJar.toByteArray());
    zip.close();
    return bytes.toByteArray();
  }

  private static int compareVersions(String a, String b) {
    String[] as = a.split("\\.");
    String[] bs = b.split("\\.");
    for (int i = 0; i < Math.max(as.length, bs.length); i++) {
      int x = i < as.length ? parseIntOr(as[i], 0) : 0;
      int y = i < bs.length ? parseIntOr(bs[i], 0) : 0;
      if (x != y) {
        return x < y ? -1 : 1;
      }
    }
    return 0;
  }

  private static int parseIntOr(String s, int fallback) {
    try {
      return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private List<JSONObject> orgsOf(JSONObject user) {
    List<JSONObject> orgs = new ArrayList<JSONObject>();
    for (JSONObject org : list("organizations")) {
      if (((JSONArray) org.get("members")).contains(user.get("id"))) {
        orgs.add(org);
      }
    }
    return orgs;
  }

  /** An organization of the user, named by id, alias or API key. */
  private JSONObject memberOrg(JSONObject user, String oid) throws HttpError {
    for (JSONObject org : orgsOf(user)) {
      if (oid.equals(org.get("id")) || oid.equals(org.get("alias"))
          || oid.equals(org.get("api_key"))) {
        return org;
      }
    }
    throw new HttpError(404, "No organization " + oid);
  }

  private JSONObject orgJson(JSONObject org) {
    JSONObject json = new JSONObject();
    for (String key : new String[] {"id", "alias", "name", "api_key", "build_secret",
        "enrollments", "sdk_organization"}) {
      json.put(key, org.get(key));
    }
    JSONObject counts = new JSONObject();
    for (JSONObject app : list("apps")) {
      if (app.get("organization_id").equals(org.get("id"))) {
        String platform = (String) app.get("platform");
        counts.put(platform, (counts.get(platform) == null ? 0L : (Long) counts.get(platform)) + 1);
      }
    }
    json.put("apps_counts", counts);
    return json;
  }

  private JSONObject appJson(JSONObject app) {
    JSONObject json = new JSONObject(app);
    json.remove("debug");
    return json;
  }

  private JSONObject latestTerms(String classification) throws HttpError {
    JSONObject latest = null;
    for (JSONObject terms : list("terms")) {
      if (terms.get("classification").equals(classification) && (latest == null
          || ((String) terms.get("effective_at")).compareTo(
              (String) latest.get("effective_at")) > 0)) {
        latest = terms;
      }
    }
    if (latest == null) {
      throw new HttpError(422, "No terms of service are classified " + classification);
    }
    return latest;
  }

  private JSONObject agreementJson(JSONObject agreement) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    JSONObject json = new JSONObject();
    json.put("id", agreement.get("id"));
    json.put("terms_of_service_key", agreement.get("terms_of_service_key"));
    json.put("updated_at", format.format(new Date((Long) agreement.get("updated_at"))));
    return json;
  }

  // ------------------------------------------------------------------ kits

  private Object kits(Request r, List<String> p) throws HttpError {
    if (p.isEmpty() && r.method.equals("GET")) {
      JSONArray kits = new JSONArray();
      for (JSONObject kit : list("kits")) {
        kits.add(kitJson(kit));
      }
      return kits;
    }
    JSONObject kit = find("kits", "identifier", p.get(0));
    if (p.size() == 2 && p.get(1).equals("accounts") && r.method.equals("POST")) {
      return kitAccount(r, p.get(0), kit);
    }
    if (kit == null || !r.method.equals("GET")) {
      throw new HttpError(404, "No kit " + p.get(0));
    }
    if (p.size() == 1) {
      return kitJson(kit);
    }
    for (Object release : (JSONArray) kit.get("releases")) {
      if (((JSONObject) release).get("release-identifier").equals(p.get(1))) {
        return releaseJson(kit, (JSONObject) release);
      }
    }
    throw new HttpError(404, "No release " + p.get(1) + " of " + p.get(0));
  }

  private JSONObject kitJson(JSONObject kit) {
    JSONObject json = new JSONObject();
    for (String key : new String[] {"name", "identifier", "description",
        "latest-release-identifier"}) {
      json.put(key, kit.get(key));
    }
    for (String key : new String[] {"image-url", "show-url", "learn-more-url"}) {
      json.put(key, absolute((String) kit.get(key)));
    }
    JSONArray releases = new JSONArray();
    for (Object release : (JSONArray) kit.get("releases")) {
      releases.add(releaseJson(kit, (JSONObject) release));
    }
    json.put("releases", releases);
    return json;
  }

  private JSONObject releaseJson(JSONObject kit, JSONObject release) {
    JSONObject json = new JSONObject();
    json.put("name", kit.get("name"));
    json.put("identifier", kit.get("identifier"));
    json.put("description", release.get("description"));
    json.put("release-identifier", release.get("release-identifier"));
    json.put("image-url", absolute((String) kit.get("image-url")));
    json.put("artifact-url", absolute((String) release.get("artifact-url")));
    json.put("release-time", release.get("release-time"));
    json.put("release-notes-url", absolute("/kits/release_notes/" + kit.get("identifier") + "/"
        + release.get("release-identifier")));
    return json;
  }

  private Object kitReleaseNotes(Request r) throws HttpError {
    List<String> p = r.path;
    if (p.size() == 4 && p.get(1).equals("release_notes")) {
      JSONObject kit = find("kits", "identifier", p.get(2));
      if (kit != null) {
        for (Object release : (JSONArray) kit.get("releases")) {
          if (((JSONObject) release).get("release-identifier").equals(p.get(3))) {
            return "<html><body><h1>" + kit.get("name") + " " + p.get(3) + "</h1><p>"
                + ((JSONObject) release).get("release_notes") + "</p></body></html>";
          }
        }
      }
    }
    throw new HttpError(404, "No release notes");
  }

  /** The user's account for a kit: made on the first request, the same one afterwards. */
  private Object kitAccount(Request r, String packageName, JSONObject kit) throws HttpError {
    JSONObject user = requireUser(r);
    if (kit == null) {
      throw new HttpError(404, "No kit " + packageName);
    }
    for (JSONObject account : list("kit_accounts")) {
      if (account.get("user_id").equals(user.get("id"))
          && account.get("kit").equals(packageName)) {
        return accountJson(account);
      }
    }
    JSONObject keys = new JSONObject();
    JSONObject keyNames = (JSONObject) kit.get("account_keys");
    if (keyNames != null) {
      for (Object scope : keyNames.keySet()) {
        JSONObject values = new JSONObject();
        for (Object name : (JSONArray) keyNames.get(scope)) {
          values.put(name, UUID.randomUUID().toString().replace("-", ""));
        }
        keys.put(scope, values);
      }
    }
    JSONObject account = new JSONObject();
    account.put("id", nextId("account"));
    account.put("user_id", user.get("id"));
    account.put("kit", packageName);
    account.put("keys", keys);
    account.put("override_email", "true".equals(r.header("x-fabric-override-email")));
    list("kit_accounts").add(account);
    return accountJson(account);
  }

  private static JSONObject accountJson(JSONObject account) {
    JSONObject json = new JSONObject();
    json.put("id", account.get("id"));
    json.put("keys", account.get("keys"));
    return json;
  }

  // ------------------------------------------------------------------ code mappings

  private Object codeMappings(Request r) throws HttpError, IOException {
    if (r.method.equals("GET")) {
      JSONObject org = orgForApiKey(r.query.containsKey("api_key") ? r.query.get("api_key")
          : r.header(API_KEY_HEADER));
      JSONArray mappings = new JSONArray();
      for (JSONObject mapping : list("code_mappings")) {
        if (mapping.get("organization_id").equals(org.get("id"))) {
          mappings.add(mapping);
        }
      }
      return mappings;
    }
    if (!r.method.equals("POST")) {
      throw new HttpError(405, "GET or POST");
    }
    Multipart form = Multipart.parse(r.header("Content-Type"), r.body);
    JSONObject org = orgForApiKey(form.fields.get("api_key"));
    String type = form.fields.get("type");
    if (type == null || form.files.isEmpty()) {
      throw new HttpError(400, "A type and a file are required");
    }
    Multipart.Part part = form.files.get(0);
    String id = nextId("mapping");
    File dir = new File(_dataDir, "code_mappings/" + org.get("alias") + "/" + type);
    dir.mkdirs();
    File stored = new File(dir, id + "-" + new File(part.fileName).getName());
    write(stored, part.content);
    JSONObject mapping = new JSONObject();
    mapping.putAll(form.fields);
    mapping.remove("api_key");
    mapping.put("id", id);
    mapping.put("organization_id", org.get("id"));
    mapping.put("content_type", part.contentType);
    mapping.put("path", stored.getAbsolutePath());
    mapping.put("size", (long) part.content.length);
    mapping.put("received_at", now());
    list("code_mappings").add(mapping);
    return mapping;
  }

  private JSONObject orgForApiKey(String apiKey) throws HttpError {
    JSONObject org = apiKey == null ? null : find("organizations", "api_key", apiKey);
    if (org == null) {
      throw new HttpError(401, "Unknown API key " + apiKey);
    }
    return org;
  }

  // ------------------------------------------------------------------ beta distribution

  /**
   * The organization of the API key; the caller proves it with the build secret or as a logged
   * in member.
   */
  private JSONObject spiOrg(Request r) throws HttpError {
    JSONObject org = orgForApiKey(r.header(API_KEY_HEADER));
    JSONObject user = currentUser(r);
    boolean member = user != null && ((JSONArray) org.get("members")).contains(user.get("id"));
    if (!member && !org.get("build_secret").equals(r.header(BUILD_SECRET_HEADER))) {
      throw new HttpError(401, "The build secret does not match the API key");
    }
    return org;
  }

  private Object spi(Request r, List<String> p) throws HttpError, IOException {
    // a build event may come with the API key alone: its build secret is optional
    boolean buildEvent = r.is("POST", "spi", "v1", "build_events");
    JSONObject org = buildEvent && r.header(BUILD_SECRET_HEADER) == null
        ? orgForApiKey(r.header(API_KEY_HEADER)) : spiOrg(r);
    String orgId = (String) org.get("id");
    if (p.size() == 5 && r.is("POST", "spi", "v1", "platforms", "*", "apps", "*",
        "distributions")) {
      return createDistribution(r, org, p.get(1), p.get(3));
    }
    if (r.is("PUT", "spi", "v1", "platforms", "*", "apps", "*")) {
      return appStarted(r, orgId, p.get(1), p.get(3));
    }
    if (r.is("GET", "spi", "v1", "releases")) {
      JSONArray summaries = new JSONArray();
      for (JSONObject release : list("releases")) {
        if (release.get("organization_id").equals(orgId)) {
          summaries.add(summaryJson(release));
        }
      }
      return summaries;
    }
    if (r.is("GET", "spi", "v1", "people")) {
      JSONArray people = new JSONArray();
      for (JSONObject tester : list("testers")) {
        if (tester.get("organization_id").equals(orgId)) {
          people.add(personJson(tester, null));
        }
      }
      return people;
    }
    if (r.is("POST", "spi", "v1", "testers")) {
      JSONObject body = r.json();
      JSONObject tester = testerFor(org, (String) body.get("email"), (String) body.get("name"));
      // the inviting pages read the new tester's id under "id"
      JSONObject json = personJson(tester, null);
      json.put("id", tester.get("id"));
      return json;
    }
    if (buildEvent) {
      JSONObject event = r.json();
      event.put("organization_id", orgId);
      event.put("received_at", now());
      list("build_events").add(event);
      System.out.println("build event: " + event.get("package_name") + " build "
          + event.get("build_id") + " (" + event.get("details") + ")");
      return event;
    }
    if (p.size() >= 5 && p.get(0).equals("platforms") && p.get(2).equals("releases")) {
      JSONObject release = findRelease(orgId, p.get(1), p.get(3), p.get(4));
      List<String> rest = new ArrayList<String>(p.subList(5, p.size()));
      if (rest.size() >= 2 && rest.get(0).equals("builds")) {
        if (!rest.get(1).equals(release.get("instance_identifier"))) {
          throw new HttpError(404, "Build " + rest.get(1) + " is not the build of release "
              + release.get("display_version") + " (" + release.get("build_version") + ")");
        }
        rest = rest.subList(2, rest.size());
      }
      return release(r, org, release, rest);
    }
    throw new HttpError(404, "No such resource");
  }

  /**
   * Stands in for an app's start with its kits, which report themselves: the organization's app
   * of that bundle identifier then lists them, which is what the kit validation waits for. The
   * first start of an app that the organization does not hold yet adds it.
   */
  private Object appStarted(Request r, String orgId, String platform, String bundle)
      throws HttpError {
    JSONObject report = r.json();
    for (JSONObject app : list("apps")) {
      if (app.get("organization_id").equals(orgId) && app.get("platform").equals(platform)
          && app.get("bundle_identifier").equals(bundle)) {
        app.put("sdk_kits", report.get("sdk_kits"));
        return appJson(app);
      }
    }
    JSONObject app = new JSONObject();
    app.put("id", nextId("app"));
    app.put("organization_id", orgId);
    app.put("name", report.get("name") == null ? bundle : report.get("name"));
    app.put("bundle_identifier", bundle);
    app.put("base_identifier", bundle);
    app.put("platform", platform);
    app.put("status", "activated");
    // a placeholder in the resources' icons folder, shared by the apps that a first start adds
    app.put("icon_url", "/icons/app.png");
    app.put("sdk_kits", report.get("sdk_kits"));
    list("apps").add(app);
    return appJson(app);
  }

  private Object release(Request r, JSONObject org, JSONObject release, List<String> p)
      throws HttpError {
    if (p.isEmpty() && r.method.equals("GET")) {
      return releaseJson(release, false);
    }
    if (p.equals(Arrays.asList("access")) && r.method.equals("GET")) {
      return releaseJson(release, true);
    }
    if (p.equals(Arrays.asList("release_notes"))) {
      if (r.method.equals("GET")) {
        if (release.get("release_notes") == null) {
          throw new HttpError(404, "No release notes");
        }
        return release.get("release_notes");
      }
      JSONObject body = r.json();
      JSONObject notes = new JSONObject();
      notes.put("format", body.get("format") == null ? "text" : body.get("format"));
      notes.put("body", body.get("body"));
      release.put("release_notes", notes);
      release.put("last_activity_at", now());
      return notes;
    }
    if (p.size() == 2 && p.get(0).equals("access") && r.method.equals("POST")) {
      boolean enable;
      if (p.get(1).equals("enable")) {
        enable = true;
      } else if (p.get(1).equals("disable")) {
        enable = false;
      } else {
        throw new HttpError(404, "Access is enabled or disabled");
      }
      return updateAccess(org, release, r.json(), enable);
    }
    throw new HttpError(404, "No such resource");
  }

  private Object createDistribution(Request r, JSONObject org, String platform,
      String packageName) throws HttpError, IOException {
    JSONObject enrollments = (JSONObject) org.get("enrollments");
    if (enrollments == null || !Boolean.TRUE.equals(enrollments.get("beta_distribution"))) {
      throw new HttpError(403, org.get("name") + " is not enrolled in beta distribution");
    }
    Multipart form = Multipart.parse(r.header("Content-Type"), r.body);
    Multipart.Part apk = form.file("distribution[file]");
    if (apk == null) {
      throw new HttpError(400, "The distribution file is missing");
    }
    File dir = new File(_dataDir, "distributions/" + org.get("alias"));
    dir.mkdirs();
    File stored = File.createTempFile(packageName + "-", ".apk", dir);
    write(stored, apk.content);

    Properties build = new Properties();
    try {
      ZipFile zip = new ZipFile(stored);
      try {
        ZipEntry entry = zip.getEntry("assets/crashlytics-build.properties");
        if (entry == null) {
          throw new HttpError(422, "The APK carries no Crashlytics build properties");
        }
        InputStream in = zip.getInputStream(entry);
        try {
          build.load(in);
        } finally {
          in.close();
        }
      } finally {
        zip.close();
      }
    } catch (HttpError e) {
      stored.delete();
      throw e;
    } catch (IOException e) {
      stored.delete();
      throw new HttpError(422, "The distribution file is not an APK");
    }
    if (!packageName.equals(build.getProperty("package_name"))) {
      stored.delete();
      throw new HttpError(422, "The APK is of " + build.getProperty("package_name") + ", not "
          + packageName);
    }
    String display = build.getProperty("version_name");
    String buildVersion = build.getProperty("version_code");
    JSONObject release = null;
    for (JSONObject existing : list("releases")) {
      if (existing.get("organization_id").equals(org.get("id"))
          && existing.get("platform").equals(platform)
          && existing.get("display_version").equals(display)
          && existing.get("build_version").equals(buildVersion)) {
        release = existing;
      }
    }
    if (release == null) {
      release = new JSONObject();
      release.put("id", nextId("release"));
      release.put("organization_id", org.get("id"));
      release.put("platform", platform);
      release.put("display_version", display);
      release.put("build_version", buildVersion);
      release.put("access", new JSONArray());
      release.put("group_access", new JSONArray());
      list("releases").add(release);
    }
    release.put("package_name", packageName);
    release.put("name", build.getProperty("app_name"));
    release.put("instance_identifier", build.getProperty("build_id"));
    release.put("file", stored.getAbsolutePath());
    release.put("size", (long) apk.content.length);
    release.put("distributed_at", form.fields.get("distributed_at"));
    release.put("received_at", now());
    release.put("last_activity_at", now());
    return summaryJson(release);
  }

  private JSONObject findRelease(String orgId, String platform, String display, String build)
      throws HttpError {
    for (JSONObject release : list("releases")) {
      if (release.get("organization_id").equals(orgId) && release.get("platform").equals(platform)
          && release.get("display_version").equals(display)
          && release.get("build_version").equals(build)) {
        return release;
      }
    }
    throw new HttpError(404, "No release " + display + " (" + build + ") on " + platform);
  }

  private Object updateAccess(JSONObject org, JSONObject release, JSONObject body,
      boolean enable) throws HttpError {
    List<JSONObject> testers = new ArrayList<JSONObject>();
    List<JSONObject> groups = new ArrayList<JSONObject>();
    for (Object groupId : listOf(body.get("group_ids"))) {
      JSONObject group = null;
      for (JSONObject candidate : list("groups")) {
        if (candidate.get("organization_id").equals(org.get("id"))
            && (groupId.equals(candidate.get("id")) || groupId.equals(candidate.get("alias")))) {
          group = candidate;
        }
      }
      if (group == null) {
        throw new HttpError(422, "Unknown group: " + groupId);
      }
      groups.add(group);
    }
    for (Object testerId : listOf(body.get("tester_ids"))) {
      JSONObject tester = find("testers", "id", (String) testerId);
      if (tester == null || !tester.get("organization_id").equals(org.get("id"))) {
        throw new HttpError(422, "Unknown tester: " + testerId);
      }
      testers.add(tester);
    }
    for (Object email : listOf(body.get("emails"))) {
      if (!String.valueOf(email).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
        throw new HttpError(422, "Invalid email address: " + email);
      }
      testers.add(testerFor(org, (String) email, null));
    }
    for (JSONObject group : groups) {
      JSONArray groupAccess = (JSONArray) release.get("group_access");
      if (enable && !groupAccess.contains(group.get("id"))) {
        groupAccess.add(group.get("id"));
      } else if (!enable) {
        groupAccess.remove(group.get("id"));
      }
      for (JSONObject tester : list("testers")) {
        if (((JSONArray) tester.get("groups")).contains(group.get("id"))) {
          testers.add(tester);
        }
      }
    }
    // The send_notifications flag is only recorded on each access entry and no email is sent,
    // unlike the beta distribution service, which mails the testers it invites.
    boolean notify = Boolean.TRUE.equals(body.get("send_notifications"));
    for (JSONObject tester : testers) {
      JSONObject access = accessOf(release, tester);
      if (access == null) {
        access = new JSONObject();
        access.put("tester_id", tester.get("id"));
        access.put("overall_status", "invited");
        access.put("invitation_id", nextId("invitation"));
        ((JSONArray) release.get("access")).add(access);
      }
      access.put("access", enable ? "enabled" : "disabled");
      access.put("notified", notify);
      access.put("modified_at", now());
    }
    release.put("last_activity_at", now());
    return releaseJson(release, false);
  }

  private static List<?> listOf(Object json) {
    return json instanceof JSONArray ? (JSONArray) json : new ArrayList<Object>();
  }

  private JSONObject testerFor(JSONObject org, String email, String name) throws HttpError {
    if (email == null) {
      throw new HttpError(422, "An email address is required");
    }
    for (JSONObject tester : list("testers")) {
      if (tester.get("organization_id").equals(org.get("id"))
          && ((String) tester.get("email")).equalsIgnoreCase(email)) {
        return tester;
      }
    }
    JSONObject tester = new JSONObject();
    tester.put("id", nextId("tester"));
    tester.put("organization_id", org.get("id"));
    tester.put("email", email);
    tester.put("name", name == null ? email : name);
    tester.put("devices", new JSONArray());
    tester.put("groups", new JSONArray());
    list("testers").add(tester);
    return tester;
  }

  private static JSONObject accessOf(JSONObject release, JSONObject tester) {
    for (Object access : (JSONArray) release.get("access")) {
      if (((JSONObject) access).get("tester_id").equals(tester.get("id"))) {
        return (JSONObject) access;
      }
    }
    return null;
  }

  private JSONObject summaryJson(JSONObject release) {
    JSONObject json = new JSONObject();
    json.put("display_version", release.get("display_version"));
    json.put("build_version", release.get("build_version"));
    json.put("build_version_as_int", (long) parseIntOr((String) release.get("build_version"), 0));
    json.put("instance_identifier", release.get("instance_identifier"));
    json.put("last_activity_at", release.get("last_activity_at"));
    json.put("received_at", release.get("received_at"));
    json.put("people_count", (long) ((JSONArray) release.get("access")).size());
    return json;
  }

  /**
   * A release with the people who were given it, or (allTesters) every tester of the
   * organization with their access to it.
   */
  private JSONObject releaseJson(JSONObject release, boolean allTesters) {
    JSONArray people = new JSONArray();
    long accepted = 0;
    long installed = 0;
    for (JSONObject tester : list("testers")) {
      if (!tester.get("organization_id").equals(release.get("organization_id"))) {
        continue;
      }
      JSONObject access = accessOf(release, tester);
      if (access != null || allTesters) {
        people.add(personJson(tester, access == null ? null : release));
      }
      if (access != null && "accepted".equals(access.get("overall_status"))) {
        accepted++;
      }
      if (access != null && "installed".equals(access.get("overall_status"))) {
        installed++;
        accepted++;
      }
    }
    JSONObject json = new JSONObject();
    json.put("summary", summaryJson(release));
    json.put("people", people);
    json.put("entries", people);
    json.put("people_count", (long) ((JSONArray) release.get("access")).size());
    json.put("accepted_count", accepted);
    json.put("installed_count", installed);
    json.put("summary_link", absolute("/beta/releases/" + release.get("id")));
    return json;
  }

  private JSONObject personJson(JSONObject tester, JSONObject release) {
    JSONObject json = new JSONObject();
    json.put("name", tester.get("name"));
    json.put("email", tester.get("email"));
    json.put("tester_id", tester.get("id"));
    json.put("devices", tester.get("devices"));
    JSONArray groups = new JSONArray();
    for (Object groupId : (JSONArray) tester.get("groups")) {
      JSONObject group = find("groups", "id", (String) groupId);
      if (group != null) {
        groups.add(groupJson(group, release));
      }
    }
    json.put("groups", groups);
    JSONObject access = release == null ? null : accessOf(release, tester);
    if (access != null) {
      json.put("invitation_id", access.get("invitation_id"));
      json.put("access", access.get("access"));
      json.put("overall_status", access.get("overall_status"));
      json.put("overall_status_modified_at", access.get("modified_at"));
    } else {
      json.put("access", "disabled");
    }
    json.put("deletion_status", tester.get("deletion_status"));
    return json;
  }

  private JSONObject groupJson(JSONObject group, JSONObject release) {
    long active = 0;
    long fresh = 0;
    for (JSONObject tester : list("testers")) {
      if (((JSONArray) tester.get("groups")).contains(group.get("id"))) {
        active++;
        if (release != null && accessOf(release, tester) == null) {
          fresh++;
        }
      }
    }
    JSONObject json = new JSONObject();
    json.put("id", group.get("id"));
    json.put("name", group.get("name"));
    json.put("alias", group.get("alias"));
    json.put("active_tester_count", active);
    json.put("new_tester_count", fresh);
    json.put("access", release != null
        && ((JSONArray) release.get("group_access")).contains(group.get("id"))
        ? "enabled" : "disabled");
    return json;
  }

  // ------------------------------------------------------------------ helpers

  @SuppressWarnings("unchecked")
  private List<JSONObject> list(String name) {
    Object list = _state.get(name);
    return list == null ? new ArrayList<JSONObject>() : (List<JSONObject>) list;
  }

  private JSONObject find(String listName, String key, String value) {
    for (JSONObject item : list(listName)) {
      if (value != null && value.equals(item.get(key))) {
        return item;
      }
    }
    return null;
  }

  private String nextId(String prefix) {
    return prefix + "-" + (_nextId++);
  }

  private static long now() {
    return System.currentTimeMillis() / 1000L;
  }

  private String absolute(String url) {
    return url != null && url.startsWith("/") ? getUrl() + url : url;
  }

  private static void write(File file, byte[] content) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(content);
    } finally {
      out.close();
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  static Map<String, String> parseQuery(String query) {
    Map<String, String> values = new HashMap<String, String>();
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      try {
        values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      } catch (java.io.UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
    return values;
  }
}
