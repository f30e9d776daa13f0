/*
 * Tests the error paths of RestfulWebApi against a local ApiServer that is started fresh before
 * each test and stopped after it. The helper login turns the asynchronous login into a list of
 * answers, waiting on a latch for the callback. The other tests call the synchronous methods
 * directly.
 */
package com.crashlytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.net.proxy.DefaultProxyFactory;
import com.crashlytics.stub.server.ApiServer;
import com.google.common.base.Optional;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpDelete;
import org.json.simple.JSONAware;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The error paths of the web API client, against the web service stand-in.
 */
public class RestfulWebApiTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ApiServer _server;

  @Before
  public void startServer() throws Exception {
    // The user cache lives under user.home.
    System.setProperty("user.home", Files.createTempDirectory("crashlytics-home").toString());
    _server = ApiServer.start(0, tmp.newFolder("server"), null);
  }

  @After
  public void stopServer() {
    _server.stop();
  }

  private RestfulWebApi api(RestfulWebApi.AuthType authType) {
    String url = _server.getUrl();
    return new RestfulWebApi(url, url, url, authType, new DefaultProxyFactory());
  }

  @Test
  public void aRefusedRequestIsAnAuthenticationExceptionAndAWrongPasswordNoUser()
      throws Exception {
    try {
      api(RestfulWebApi.AuthType.NONE).getOrgs(true);
      fail("getOrgs without a user should be refused");
    } catch (AuthenticationException expected) {
      // a 401
    }
    // as the login page asks: rejected credentials are no user, an unreachable server an error
    assertEquals(Arrays.asList("user null"), login(api(RestfulWebApi.AuthType.OAUTH), "wrong"));
    assertEquals(Arrays.asList("user null"), login(api(RestfulWebApi.AuthType.LEGACY), "wrong"));
    RestfulWebApi unreachable = api(RestfulWebApi.AuthType.LEGACY);
    // The server is stopped after the client is made, so the login's request fails with an
    // IOException, which is mapped to "network problem".
    _server.stop();
    assertEquals(Arrays.asList("network problem"), login(unreachable, "correct-horse"));
  }

  private static List<String> login(WebApi api, String password) throws Exception {
    // The callback may run on another thread, so the list is thread-safe and the latch lets the
    // caller wait; a callback that never comes fails the test after 20 seconds.
    final List<String> answers = new CopyOnWriteArrayList<String>();
    final CountDownLatch done = new CountDownLatch(1);
    api.asyncAuthenticate("ada@example.com", password, new WebApi.ApiCallbackAdapter() {
      @Override
      public void onAuthenticated(WebApi webapi, User user) {
        answers.add("user " + user);
        done.countDown();
      }

      @Override
      public void onAuthenticateException(WebApi webapi, Exception e) {
        // An IOException becomes a fixed string so the assertion does not depend on its message.
        answers.add(e instanceof IOException ? "network problem" : "exception " + e);
        done.countDown();
      }
    });
    assertTrue(done.await(20, TimeUnit.SECONDS));
    return answers;
  }

  @Test
  public void anEmptyBodyIsAbsentAndTheTokenIsKeptForTheNextStart() throws Exception {
    RestfulWebApi api = api(RestfulWebApi.AuthType.OAUTH);
    api.authenticateUser("ada@example.com", "correct-horse");
    HttpDelete delete = new HttpDelete(_server.getUrl() + "/api/v2/install_intent");
    api.applyCommonHeadersTo(delete);
    // The DELETE answer has an empty body, which requestJSON must report as absent rather than
    // fail on.
    Optional<JSONAware> answer = api.requestJSON(delete, null);
    assertFalse(answer.isPresent());
    assertFalse(api.getInstallIntent().isPresent());

    // A new client with the same user.home reads the stored token, so it knows the user and can
    // list orgs without logging in again.
    RestfulWebApi restarted = api(RestfulWebApi.AuthType.OAUTH);
    assertEquals("ada@example.com", restarted.getCurrentUser().getEmail());
    assertEquals(2, restarted.getOrgs(true).size());
  }

  @Test
  public void anAgreementMadeIsListedSoItsTermsAreNotAskedAgain() throws Exception {
    RestfulWebApi api = api(RestfulWebApi.AuthType.OAUTH);
    api.authenticateUser("ben@example.com", "battery-staple");
    // the agreement's UTC time is read as UTC whatever the machine's zone
    TimeZone zone = TimeZone.getDefault();
    // With the default zone eight hours off UTC, reading the time in the local zone would miss the
    // 60-second window checked below; the finally block restores the zone even if the call throws.
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    Agreement made;
    try {
      made = api.createAgreement("crashlytics");
    } finally {
      TimeZone.setDefault(zone);
    }
    assertTrue(Math.abs(System.currentTimeMillis() - made.updatedAt.getTime()) < 60000);
    List<Agreement> agreements = api.getAgreements();
    assertEquals(1, agreements.size());
    assertEquals(made.id, agreements.get(0).id);
    assertEquals("crashlytics", agreements.get(0).termsOfServiceKey);
  }
}
