/*
 * Runs the kit update check against a local ApiServer for an Eclipse project built from proxies
 * that serve a temporary kits.properties file. setUp points every web API URL property at the
 * server. The test checks that only a kit whose service release is newer than the project's
 * version is reported, together with that newer version.
 */
package com.crashlytics.tools.ide.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.crashlytics.api.RestfulKitApi;
import com.crashlytics.stub.server.ApiServer;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.eclipse.EclipseIdeProject;
import com.crashlytics.tools.utils.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The kit update check against the stand-in kit service, for an Eclipse project whose
 * kits.properties names its kits (the project is a stand-in for the workspace's).
 */
public class ProjectUpdateCheckerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ApiServer _server;

  @Before
  public void setUp() throws Exception {
    // The server starts on port 0 and keeps its data in a temporary folder.
    _server = ApiServer.start(0, tmp.newFolder("server"), null);
    // The URLs are set before any web API is created, so all requests go to the local server.
    for (String property : new String[] {"crashlytics.webApiUrl", "crashlytics.cmApiUrl",
        "crashlytics.distributionUploadsApiUrl", "crashlytics.kitApiUrl"}) {
      System.setProperty(property, _server.getUrl());
    }
  }

  @After
  public void tearDown() {
    // Stops the server after each test so the next test starts its own.
    _server.stop();
  }

  /** Only what EclipseIdeProject reads: the project name and its kits.properties contents. */
  private static IJavaProject javaProject(final File kitsProperties) {
    // getContents returns a new stream over the file on each call; every other method returns
    // null.
    final IFile file = stub(IFile.class, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return method.getName().equals("getContents") ? new FileInputStream(kitsProperties) : null;
      }
    });
    // getFile returns the stub file, and every other call, such as a name lookup, returns "app".
    final IProject project = stub(IProject.class, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getName().equals("getFile") ? file : "app";
      }
    });
    // Every call returns the project stub.
    return stub(IJavaProject.class, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        return project;
      }
    });
  }

  private static <T> T stub(Class<T> type, InvocationHandler handler) {
    // Builds a JDK dynamic proxy for one interface that answers through the given handler.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  @Test
  public void findsTheInstalledKitWithANewerRelease() throws Exception {
    // The service has Crashlytics 2.3.0, and the Twitter kit at the version the project has.
    File kits = tmp.newFile("kits.properties");
    // Each line is a group:artifact:version coordinate of a kit the project has.
    Files.write(kits.toPath(), ("com.crashlytics.sdk.android:crashlytics:2.2.4\n"
        + "com.twitter.sdk.android:twitter:1.4.0\n").getBytes(StandardCharsets.UTF_8));
    EclipseIdeProject project = new EclipseIdeProject(javaProject(kits), null, "com.example.app");
    RestfulKitApi kitApi =
        new RestfulKitApi(DeveloperTools.createWebApi(), System.getProperty("crashlytics.kitApiUrl"));
    // The checker considers only the kits that OnboardingConstants enables.
    ProjectUpdateChecker checker =
        new ProjectUpdateChecker(new DefaultKitService(kitApi), OnboardingConstants.getEnabledKits());

    List<Pair<Kit, String>> updates = checker.fetchKitsNeedingUpdate(project);

    // 2.2.4 is older than 2.3.0, so Crashlytics is reported; the other kit matches the service
    // release and is not.
    assertEquals(1, updates.size());
    assertSame(OnboardingConstants.CRASHLYTICS_KIT, updates.get(0).fst);
    // The second element of the pair is the newer version the service offers.
    assertEquals("2.3.0", updates.get(0).snd);
  }
}
