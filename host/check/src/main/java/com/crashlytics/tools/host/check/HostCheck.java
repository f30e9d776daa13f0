package com.crashlytics.tools.host.check;

import com.crashlytics.api.User;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The in-host check that host/run --check adds to the assembled Eclipse. Once the workbench is up
 * it drives the program as a user would: it imports the Android project that host/run put into
 * the workspace, waits for the managed bundles, finds the crashbar in the toolbar, clicks it to
 * hide and show the application window and checks its first page, logs in against the stand-in
 * server through the login page (a wrong password first, which must show the invalid-login
 * message), builds the project, which must write the build-id resource, and opens the window
 * again, which runs the p2 self-update: p2 installs the stand-in's feature group into this
 * install's profile.
 * In the Fabric build it goes from the login to the kit flow: the kit selection lists the seed's
 * kits, Crashlytics is installed into the project (terms, the onboarding changes applied) and the
 * validation page passes once the app reports its kits, as the app does at its first start, after
 * which the kit selection lists Crashlytics as installed. The self-update is left to the
 * Crashlytics build there: showing the window again brings the kit's release notes first, and the
 * update waits while they are shown.
 * After each step it saves a screenshot; the result goes to the file the system property
 * host.check.result names (last line PASSED or FAILED), then it closes the workbench.
 */
public class HostCheck implements IStartup {
  /**
   * All three must be ACTIVE before managedBundles passes.
   */
  private static final String[] MANAGED = {"com.crashlytics.tools.eclipse.core",
      "com.crashlytics.tools.eclipse.app", "com.crashlytics.tools.eclipse.exporter"};
  private static final String PROJECT = "Rocket";
  /** The feature group of the stand-in's update site, at the seed's latest version. */
  private static final String FEATURE_GROUP = "com.crashlytics.tools.eclipse.feature.group";
  /**
   * selfUpdate fails unless the profile holds FEATURE_GROUP at exactly this version.
   */
  private static final String FEATURE_VERSION = "1.3.0";

  private final List<String> _lines = new ArrayList<String>();
  /**
   * A relative path resolves against the working directory; screenshots go to a shots folder
   * beside the result file.
   */
  private final File _result = new File(System.getProperty("host.check.result", "check-result.txt"));
  private boolean _failed;
  private int _shots;

  private interface Step {
    String run() throws Exception;
  }

  @Override
  public void earlyStartup() {
    // Steps catch their own failures, so this finally covers what runs between them, such as
    // isFabricEnabled, and still writes the result and closes the workbench.
    try {
      step("import the Android project", this::importProject);
      step("managed bundles started from the managed zip", this::managedBundles);
      step("crashbar in the toolbar", this::crashbar);
      step("crashbar click hides and shows the application window", this::windowOpens);
      step("log in against the stand-in server", this::logIn);
      // The Fabric build runs the kit flow and skips the self-update step below.
      if (WorkbenchPlugin.isFabricEnabled()) {
        step("kit selection lists the seed's kits", this::kitSelection);
        step("Crashlytics onboarded into the project", this::onboardCrashlytics);
        step("kit validation passes once the app reports its kits", this::validation);
      }
      step("build writes the build-id resource", this::build);
      if (!WorkbenchPlugin.isFabricEnabled()) {
        step("p2 self-update reaches its answer", this::selfUpdate);
      }
    } finally {
      _lines.add(_failed ? "FAILED" : "PASSED");
      try {
        Files.write(_result.toPath(), _lines, StandardCharsets.UTF_8);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Queued on the display thread, so the workbench is closed only after the result file has
      // been written here.
      Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }
  }

  private void step(String name, Step step) {
    String line;
    try {
      // A failed step, AssertionError included, marks the check FAILED but the later steps still
      // run, each with its own line and screenshot.
      line = "ok: " + name + ": " + step.run();
    } catch (Throwable t) {
      _failed = true;
      line = "FAILED: " + name + ": " + t;
      t.printStackTrace();
    }
    _lines.add(line);
    System.out.println("host check " + line);
    screenshot(name);
  }

  private String importProject() throws Exception {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IProject project = workspace.getRoot().getProject(PROJECT);
    // The description comes from the Rocket folder already under the workspace root, which create
    // then turns into a workspace project.
    IProjectDescription description = workspace.loadProjectDescription(
        workspace.getRoot().getLocation().append(PROJECT).append(".project"));
    project.create(description, null);
    project.open(null);
    return String.join(", ", project.getDescription().getNatureIds());
  }

  private String managedBundles() throws Exception {
    waitFor("core, app and exporter active", 120, () -> {
      for (String id : MANAGED) {
        Bundle bundle = Platform.getBundle(id);
        if (bundle == null || bundle.getState() != Bundle.ACTIVE) {
          return false;
        }
      }
      return true;
    });
    return String.join(", ", MANAGED) + " active";
  }

  private String crashbar() throws Exception {
    // The check runs on the SWT thread; the label must sit in the first workbench window's shell
    // and offer Show or Hide.
    waitFor("the crashbar bound to the app", 60, () -> ui(() -> {
      Control label = crashbarLabel();
      return label != null && label.isVisible()
          && label.getShell() == PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()
          && label.getToolTipText() != null && label.getToolTipText().matches("(Show|Hide) .*");
    }));
    return "tooltip \"" + ui(() -> crashbarLabel().getToolTipText()) + "\"";
  }

  private String windowOpens() throws Exception {
    Object launcher = waitFor("the launcher", 60, HostCheck::launcher);
    // Null keeps polling until the shell's visibility and the tooltip agree on one state.
    boolean shown = waitFor("a settled window state", 30, () -> windowState(launcher, true) ? "shown"
        : windowState(launcher, false) ? "hidden" : null).equals("shown");
    // A window shown at start is hidden first, so the clicks cover hiding as well as showing.
    if (shown) {
      clickCrashbar();
      waitFor("the window hidden", 20, () -> windowState(launcher, false));
    }
    clickCrashbar();
    waitFor("the window shown", 20, () -> windowState(launcher, true));
    String page = currentPage(launcher).getClass().getSimpleName();
    if (!page.equals("PowerOnPage")) {
      throw new AssertionError("first page is " + page);
    }
    return (shown ? "shown at start, hidden and " : "") + "shown on " + page;
  }

  private String logIn() throws Exception {
    Object launcher = launcher();
    // PowerOnPage's button leads on to the login page; on any other page this click is skipped.
    if (currentPage(launcher).getClass().getSimpleName().equals("PowerOnPage")) {
      edt(() -> {
        button((Container) currentPage(launcher)).doClick();
        return null;
      });
    }
    waitFor("the login page", 30,
        () -> currentPage(launcher).getClass().getSimpleName().equals("LoginPage"));
    // The wrong password must bring up the invalid-login message before the correct one is tried.
    submitLogin(launcher, "wrong");
    String invalid = "Invalid email or password.";
    waitFor("the message \"" + invalid + "\"", 30,
        () -> edt(() -> all((Container) currentPage(launcher), "JLabel").stream()
            .anyMatch(label -> invalid.equals(((JLabel) label).getText()))));
    submitLogin(launcher, "correct-horse");
    // Signed in only once the web API reports a current user; until then currentUser gives null
    // and polling goes on.
    String user = waitFor("a signed-in user", 30, this::currentUser);
    String page = waitFor("the page after the login page", 30, () -> {
      String name = currentPage(launcher).getClass().getSimpleName();
      return name.equals("LoginPage") ? null : name;
    });
    return "a wrong password shows \"" + invalid + "\", signed in as " + user + ", now on " + page;
  }

  private static void submitLogin(Object launcher, String password) throws Exception {
    edt(() -> {
      Container page = (Container) currentPage(launcher);
      // JPasswordField is a JTextField, so password fields are skipped to reach the email field.
      find(page, JTextField.class, false).setText("ada@example.com");
      find(page, JPasswordField.class, true).setText(password);
      button(page).doClick();
      return null;
    });
  }

  private String kitSelection() throws Exception {
    Object launcher = launcher();
    String kits = waitFor("the kit rows with their status", 60, () -> edt(() -> kitRows(launcher)));
    // Substring checks; Crashlytics must also carry the status Install.
    for (String kit : new String[] {"Crashlytics (Install)", "Twitter", "Digits", "MoPub"}) {
      if (!kits.contains(kit)) {
        throw new AssertionError("no " + kit + " in " + kits);
      }
    }
    return kits;
  }

  /** Install on Crashlytics, Agree on its terms, Apply on the changes. */
  private String onboardCrashlytics() throws Exception {
    Object launcher = launcher();
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
    // Read before onboarding, to prove afterwards that the manifest was left unchanged.
    String manifest = read(project, "AndroidManifest.xml");
    edt(() -> {
      for (Component row : all((Container) currentPage(launcher), "KitSelectionRow")) {
        if (kitName(row).equals("Crashlytics")) {
          find((Container) row, JButton.class, false).doClick();
        }
      }
      return null;
    });
    press(launcher, "TermsOfServicePage");
    // Apply is pressed only once the list of changes is shown on OnboardPage.
    waitFor("the onboarding changes", 60, () -> edt(() -> {
      Container page = (Container) currentPage(launcher);
      return page.getClass().getSimpleName().equals("OnboardPage")
          && !all(page, "AccordionListView").isEmpty();
    }));
    press(launcher, "OnboardPage");
    waitFor("the validation page", 60,
        () -> currentPage(launcher).getClass().getSimpleName().equals("ValidationPage"));
    String kits = read(project, "kits.properties");
    String activity = read(project, "src/com/acme/rocket/MainActivity.java");
    // The whole file must match, line breaks included.
    if (!kits.equals("# This file describes the kits for your project.\n"
        + "# Commit this and the kits folder into source control.\n"
        + "com.crashlytics.sdk.android:crashlytics:2.3.0\n")) {
      throw new AssertionError("kits.properties: " + kits);
    }
    if (!read(project, "AndroidManifest.xml").equals(manifest)) {
      throw new AssertionError("the manifest, which has the API key already, changed");
    }
    if (!activity.contains("import com.crashlytics.android.Crashlytics;\n"
        + "import io.fabric.sdk.android.Fabric;\n")
        || !activity.contains("super.onCreate(savedInstanceState);\n"
        + "\t\tFabric.with(this, new Crashlytics());\n")) {
      throw new AssertionError("MainActivity.java: " + activity);
    }
    String library = "android.library.reference.1=kit-libs/com-crashlytics-sdk-android_crashlytics";
    // project.properties gets the library reference later than the other files, so it is polled.
    waitFor("the kit's library project in project.properties", 60,
        () -> read(project, "project.properties").contains(library));
    return "kits.properties lists crashlytics 2.3.0, MainActivity calls"
        + " Fabric.with(this, new Crashlytics()), the manifest kept its API key, project.properties"
        + " references the kit's library project; now on ValidationPage";
  }

  /**
   * Reports the project's kit for its app as the app does at its first start, with the API key of
   * its manifest and the build secret of its fabric.properties; the validation page then offers
   * Done, which leads back to the kit selection.
   */
  private String validation() throws Exception {
    Object launcher = launcher();
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
    Properties fabric = new Properties();
    try (InputStream in =
        new FileInputStream(project.getFile("fabric.properties").getLocation().toFile())) {
      fabric.load(in);
    }
    // Replaces the whole file with the hex value of the ApiKey meta-data; without a match,
    // replaceAll returns the file unchanged.
    String apiKey = read(project, "AndroidManifest.xml")
        .replaceAll("(?s).*\"com.crashlytics.ApiKey\"\\s+android:value=\"([0-9a-f]+)\".*", "$1");
    HttpURLConnection report = (HttpURLConnection) new URL(System.getProperty("crashlytics.webApiUrl")
        + "/spi/v1/platforms/android/apps/com.acme.rocket").openConnection();
    report.setRequestMethod("PUT");
    report.setRequestProperty("X-CRASHLYTICS-API-KEY", apiKey);
    report.setRequestProperty("X-CRASHLYTICS-BUILD-SECRET", fabric.getProperty("apiSecret"));
    report.setDoOutput(true);
    try (OutputStream out = report.getOutputStream()) {
      out.write(("{\"sdk_kits\": [{\"identifier\": \""
          + OnboardingConstants.CRASHLYTICS_KIT.getBackendIdentifier() + "\"}]}")
          .getBytes(StandardCharsets.UTF_8));
    }
    // Any answer but 200 fails the step before Done is pressed.
    if (report.getResponseCode() != 200) {
      throw new AssertionError("the app's report: " + report.getResponseCode());
    }
    press(launcher, "ValidationPage");
    return "validated after the app's report; Done leads to the kit selection: " + waitFor(
        "Crashlytics installed in the kit selection", 60, () -> edt(() -> {
          String kits = kitRows(launcher);
          // Null keeps polling until the Crashlytics row shows Installed.
          return kits != null && kits.contains("Crashlytics (Installed)") ? kits : null;
        }));
  }

  private String build() throws Exception {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IProject project = workspace.getRoot().getProject(PROJECT);
    // Touching the source gives the incremental build a change to build.
    project.getFile("src/com/acme/rocket/MainActivity.java").touch(null);
    workspace.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    IFile resource = project.getFile("res/values/com_crashlytics_export_strings.xml");
    File file = resource.getLocation().toFile();
    // The resource appears some time after the build call, so it is polled.
    waitFor(resource.getFullPath() + " with a build id", 60,
        () -> file.isFile() && read(project, resource.getProjectRelativePath().toString())
            .contains("com.crashlytics.android.build_id"));
    return resource.getFullPath() + " written";
  }

  /**
   * The update check at login finds the migration page still coming in and is postponed; opening
   * the window again checks once more, downloads the stand-in's update site and hands it to p2,
   * which installs its feature group into the profile of this install (SELF).
   */
  private String selfUpdate() throws Exception {
    Object launcher = launcher();
    AtomicReference<String> answer = new AtomicReference<String>();
    // The update's outcome is seen only in the log, so the listener is added before the click and
    // removed in finally.
    ILogListener listener = (status, plugin) -> {
      if (status.getMessage().startsWith("Feature update result")) {
        answer.set(status.getMessage());
      }
    };
    Platform.addLogListener(listener);
    try {
      // A shown window is hidden first, so the click below opens it, which starts the update
      // check.
      if (windowState(launcher, true)) {
        clickCrashbar();
        waitFor("the window hidden", 20, () -> windowState(launcher, false));
      }
      clickCrashbar();
      String result = waitFor("the update's result", 30, answer::get);
      if (!result.startsWith("Feature update result: Status OK")) {
        throw new AssertionError(result);
      }
      String version = installedVersion(FEATURE_GROUP);
      if (!FEATURE_VERSION.equals(version)) {
        throw new AssertionError(FEATURE_GROUP + " in the profile at " + version);
      }
      return result + "; the profile holds " + FEATURE_GROUP + " " + version;
    } finally {
      Platform.removeLogListener(listener);
    }
  }

  /** The version of the unit in this install's p2 profile, read by an agent of its own. */
  private static String installedVersion(String id) throws Exception {
    BundleContext context = FrameworkUtil.getBundle(HostCheck.class).getBundleContext();
    IProvisioningAgent agent = context.getService(
        context.getServiceReference(IProvisioningAgentProvider.class)).createAgent(null);
    try {
      Set<IInstallableUnit> units = agent.getService(IProfileRegistry.class)
          .getProfile(IProfileRegistry.SELF).query(QueryUtil.createIUQuery(id), null).toUnmodifiableSet();
      // Null when the unit is missing from the profile, so the version check fails with "at null".
      return units.isEmpty() ? null : units.iterator().next().getVersion().toString();
    } finally {
      agent.stop();
    }
  }

  private String currentUser() {
    User user = DeveloperTools.getWebApi().getCurrentUser();
    return user == null ? null : user.getEmail();
  }

  private static Control crashbarLabel() {
    try {
      Control label = WorkbenchPlugin.getDefault().getCrashbarControl().getControl();
      return label == null || label.isDisposed() ? null : label;
    } catch (NullPointerException e) {
      return null; // no contribution yet
    }
  }

  private static void clickCrashbar() throws Exception {
    ui(() -> {
      Control label = crashbarLabel();
      Event event = new Event();
      // Button 1 down then up is sent straight to the label's listeners, with no real mouse.
      event.button = 1;
      label.notifyListeners(SWT.MouseDown, event);
      label.notifyListeners(SWT.MouseUp, event);
      return null;
    });
  }

  /** The window is in the given state and the crashbar's tooltip offers the opposite. */
  private static boolean windowState(Object launcher, boolean visible) throws Exception {
    // The app's classes come from another bundle, so they are reached by reflection.
    boolean shown = (Boolean) launcher.getClass().getMethod("isShellVisible").invoke(launcher);
    String tip = ui(() -> crashbarLabel().getToolTipText());
    return shown == visible && tip.startsWith(visible ? "Hide " : "Show ");
  }

  private static Object currentPage(Object launcher) throws Exception {
    Object window = launcher.getClass().getMethod("getAppWindow").invoke(launcher);
    return window.getClass().getMethod("getCurrentPage").invoke(window);
  }

  /** The application's launcher, which holds its window. */
  private static Object launcher() throws Exception {
    return app("com.crashlytics.tools.ide.app.Launcher").getMethod("getLauncher").invoke(null);
  }

  private static Class<?> app(String className) throws ClassNotFoundException {
    // Loaded through the app bundle's class loader, since this bundle does not see its classes.
    return Platform.getBundle("com.crashlytics.tools.eclipse.app").loadClass(className);
  }

  private static AbstractButton button(Container page) {
    return find(page, AbstractButton.class, false);
  }

  /** The first visible component of the type in the tree, passwords fields only if asked. */
  private static <T> T find(Container container, Class<T> type, boolean password) {
    for (Component c : container.getComponents()) {
      // Depth first, a component before its children; only the component's own visibility is
      // checked.
      if (type.isInstance(c) && c.isVisible() && (password || !(c instanceof JPasswordField))) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T found = find((Container) c, type, password);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Clicks the page's Next button (Agree, Apply, Done) once it is shown and enabled. */
  private static void press(Object launcher, String page) throws Exception {
    AbstractButton button = waitFor(page + "'s next button", 60, () -> edt(() -> {
      Object current = currentPage(launcher);
      AbstractButton found = (AbstractButton) current.getClass().getMethod("getNextButton").invoke(current);
      // The next button counts only on the named page and only while it is showing and enabled.
      return current.getClass().getSimpleName().equals(page) && found.isShowing() && found.isEnabled()
          ? found : null;
    }));
    edt(() -> {
      button.doClick();
      return null;
    });
  }

  private static String read(IProject project, String path) throws Exception {
    return new String(Files.readAllBytes(project.getFile(path).getLocation().toFile().toPath()),
        StandardCharsets.UTF_8);
  }

  /** The kit selection's rows as "name (status)", or null while a status is still detected. */
  private static String kitRows(Object launcher) throws Exception {
    List<String> rows = new ArrayList<String>();
    for (Component row : all((Container) currentPage(launcher), "KitSelectionRow")) {
      AbstractButton button = find((Container) row, JButton.class, false);
      // A button still reading Detecting gives null, which keeps waitFor polling.
      if (button == null || button.getText().startsWith("Detecting")) {
        return null;
      }
      rows.add(kitName(row) + " (" + button.getText() + ")");
    }
    // No rows yet also gives null.
    return rows.isEmpty() ? null : String.join(", ", rows);
  }

  /** The kit's name in a row of the kit selection: its first label with text. */
  private static String kitName(Component row) {
    for (Component label : all((Container) row, "JLabel")) {
      String text = ((JLabel) label).getText();
      if (text != null && !text.isEmpty()) {
        return text;
      }
    }
    return null;
  }

  /** The visible components in the tree whose class name ends with the suffix, in tree order. */
  private static List<Component> all(Container container, String suffix) {
    List<Component> found = new ArrayList<Component>();
    for (Component c : container.getComponents()) {
      // Only the component's own visibility counts, and children of a hidden container are still
      // searched.
      if (c.isVisible() && c.getClass().getSimpleName().endsWith(suffix)) {
        found.add(c);
      }
      if (c instanceof Container) {
        found.addAll(all((Container) c, suffix));
      }
    }
    return found;
  }

  /** Polls until the condition gives a value that is neither null nor false. */
  private static <T> T waitFor(String what, int seconds, Callable<T> condition) throws Exception {
    // seconds * 1000L is done in long; for example 120 s gives 120000 ms.
    long end = System.currentTimeMillis() + seconds * 1000L;
    Exception last = null;
    while (System.currentTimeMillis() < end) {
      try {
        T value = condition.call();
        // Both null and Boolean.FALSE keep polling, and exceptions are kept only for the timeout
        // message.
        if (value != null && !Boolean.FALSE.equals(value)) {
          return value;
        }
      } catch (Exception e) {
        last = e;
      }
      // Polls every 250 ms, so a 20 s wait tries about 80 times.
      Thread.sleep(250);
    }
    throw new AssertionError("no " + what + " after " + seconds + " s"
        + (last != null ? " (last error: " + last + ")" : ""));
  }

  private interface UiThread {
    void runAndWait(Runnable task) throws Exception;
  }

  private static <T> T ui(Callable<T> task) throws Exception {
    // SWT widgets must be touched on the display thread, Swing ones on the event dispatch thread.
    return on(Display.getDefault()::syncExec, task);
  }

  private static <T> T edt(Callable<T> task) throws Exception {
    return on(SwingUtilities::invokeAndWait, task);
  }

  /** Runs the task on the thread and hands back its value or its exception. */
  private static <T> T on(UiThread thread, Callable<T> task) throws Exception {
    AtomicReference<T> value = new AtomicReference<T>();
    AtomicReference<Exception> error = new AtomicReference<Exception>();
    thread.runAndWait(() -> {
      try {
        // The exception is caught here and thrown again on the calling thread.
        value.set(task.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) {
      throw error.get();
    }
    return value.get();
  }

  private void screenshot(String step) {
    try {
      File dir = new File(_result.getParentFile(), "shots");
      dir.mkdirs();
      Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
      // For example "3-crashbar-in-the-toolbar.png"; the counter keeps the screenshots in step
      // order.
      String name = String.format("%d-%s.png", ++_shots, step.replaceAll("[^A-Za-z]+", "-"));
      ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(dir, name));
    } catch (Exception e) {
      System.out.println("host check: no screenshot: " + e);
    }
  }
}
