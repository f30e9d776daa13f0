/*
 * Shows the opening power-on screen with centred artwork and a power button, and starts a
 * background fetch of the signed-in user's apps as soon as the page is built. The constructor
 * wraps getProjectsWithApps in a FutureTask that runs on its own thread. Pressing the button
 * disables it, waits briefly, then waits up to MAX_APP_WAIT_SECONDS for that task. The resulting
 * provider is run on the Swing event thread, where it opens the login page if no result arrived,
 * or asks the controller for the landing page, preselecting a project and app only when exactly
 * one pair was found.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.Pair;
import com.crashlytics.util.MathUtil;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class PowerOnPage extends AppPage {
  public static final String ID = "PowerOn";

  static final ImageIcon IMG_RIBBON = Resources.createIcon("resources/images/image.ribbon-large.png");
  static final ImageIcon IMG_LOGO = Resources.createIcon("resources/images/image.logo-text.png");
  static final ImageIcon IMG_POWER_ACTIVE = Resources.createIcon("resources/controls/control.button.power.active.png");
  static final ImageIcon IMG_POWER_NORMAL = Resources.createIcon("resources/controls/control.button.power.inactive.png");
  static final ImageIcon IMG_POWER_HOVER = Resources.createIcon("resources/controls/control.button.power.hover.png");
  static final ImageIcon IMG_POWER_ON_WORDS = Resources.createIcon("resources/images/image.power.on.words.png");

  /**
   * Computed in the static block near the end of the class, which stacks the ribbon, logo and
   * words top to bottom, each centred horizontally.
   */
  public static final Point LOGO_POSITION;
  public static final Point RIBBON_POSITION;
  public static final Point POWER_ON_WORDS_POSITION;
  
  private static final Point POWER_BUTTON_POSITION;
  /**
   * Gap between the bottom of the ribbon and the top of the logo. When Fabric is disabled it is
   * negative, so the logo overlaps the ribbon by 15 pixels.
   */
  private static final int LOGO_PADDING = PluginProperties.isFabricEnabled() ? 5 : -15;
  private static final int WORDS_PADDING = 19;
  /**
   * Only used for the button's y position when Fabric is enabled.
   */
  private static final int POWER_BUTTON_PADDING_BOTTOM = 99;
  private final JButton _power;
  /**
   * Upper bound on how long getPageProvider() blocks the switcher thread before falling back to
   * the login page.
   */
  private static final int MAX_APP_WAIT_SECONDS = 5;
  private AndroidIde<IdeProject> _ide;
  /**
   * Started once in the constructor. FutureTask keeps its outcome, so every later press of the
   * button reads the same result without fetching again.
   */
  private FutureTask<AppPageProvider> _appFuture;
  private AppWindow _shell;

  public PowerOnPage(AppWindow shell) {
    super(shell, ID, EnumSet.noneOf(PageConfig.class));

    // background overlaid images
    addStaticImage(IMG_RIBBON, RIBBON_POSITION);
    addStaticImage(IMG_LOGO, LOGO_POSITION);
    addStaticImage(IMG_POWER_ON_WORDS, POWER_ON_WORDS_POSITION);
    
    // keep track of ide for last project retrieval
    _ide = shell.getIde();

    // add custom power button to overlaid images
    _power = new PowerOnButton();
    // Replaces the disabled icon set by PowerOnButton, so the button keeps looking pressed after
    // pressPower disables it.
    _power.setDisabledIcon(_power.getPressedIcon());
    _power.setLocation(POWER_BUTTON_POSITION);
    _power.addActionListener(_powerListener);
    
    _shell = shell;

    // if fabric is enabled, set this page to use bg pattern
    setShowBackgroundPattern(PluginProperties.isFabricEnabled());
    
    // Start network call in background; the result is awaited for up to MAX_APP_WAIT_SECONDS
    // seconds. This will fetch information that will help populate the crashlytics window.
    _appFuture = new FutureTask<AppPageProvider>(new Callable<AppPageProvider>() {
      @Override
      public AppPageProvider call() {
        // Runs on the background thread, so the WebApi calls in getProjectsWithApps never block
        // the Swing event thread.
        return getPageProvider(getProjectsWithApps());
      }
    });
    new Thread(_appFuture).start();
    
    add(_power);
  }

  private AppPageProvider getPageProvider(final Optional<List<Pair<IdeProject, App>>> projectsWithApps) {

    return new AppPageProvider() {
      @Override
      public void requestTransition(final AppWindow window, 
                                    final AppPage currentPage,
                                    final PageTransitionHandler pageHandler) {
                                      
        // Absent means there was no signed-in user, the app lookup threw, or the wait in
        // getPageProvider() failed or timed out.
        if (!projectsWithApps.isPresent()) {
          pageHandler.transition(getRequestFailedPage());
          return;
        }
        
        Optional<App> app = Optional.absent();
        Optional<IdeProject> project = Optional.absent();
        
        // Preselect the project and app only when exactly one is available
        if (projectsWithApps.get().size() == 1) {
          app = Optional.of(projectsWithApps.get().get(0).snd);
          project = Optional.of(projectsWithApps.get().get(0).fst);
        }
        
        getCrashlyticsWindow().getController().getPluginLandingPage(pageHandler, project, app);
      }
    };
  }
  
  /**
   * Blocks for up to five seconds, so it must be called off the event thread, as pressPower does.
   * Each of the three failures is logged and falls back to a provider built from absent, so the
   * caller always receives a provider that leads to the login page.
   */
  private AppPageProvider getPageProvider() {
    try {
      return _appFuture.get(MAX_APP_WAIT_SECONDS, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      DeveloperTools.logW("Crashlytics Authentication failed", e);
    } catch (InterruptedException e) {
      DeveloperTools.logW("Crashlytics Authentication interrupted", e);
    } catch (TimeoutException e) {
      DeveloperTools.logW("Crashlytics Authentication timed out", e);
    }
    
    return getPageProvider(Optional.<List<Pair<IdeProject, App>>>absent());
  }
  
  /**
   * Built fresh on each call, with an absent third argument.
   */
  private AppPage getRequestFailedPage() {
    // We couldn't properly authenticate, send the user to the sign in page.
    return new LoginPage(_shell, _shell.getController().getSetupKitsProvider(), Optional.absent());    
  }
  
  private final ActionListener _powerListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent event) {
      pressPower();
    }
  };

  /**
   * Fires after the +power+ button is pressed. The +power+ button is disabled and the next
   * page is requested in the background.
   */
  public void pressPower() {
    // Stops repeated clicks from starting more switcher threads while one transition is pending.
    _power.setEnabled(false);

    // Spin off a thread to do the work
    new Thread(new Runnable() {
      // The kit fetch at the end of this method is queued behind the page transition and runs on
      // this same thread, so it never delays the transition.
      @Override
      public void run() {
        // Force the user to wait a minimum time to see the animation.
        try {
          // An interrupt is ignored, so the page simply moves on after a shorter pause.
          Thread.sleep(300);
        } catch (InterruptedException e) {
        }

        // Must do the attempt to retrieve the app before transitioning.
        final AppPageProvider nextPageProvider = getPageProvider();
        
        // The transition touches Swing components, so it is posted to the event thread rather than
        // run on this worker thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            
            // next page transition
            nextPageProvider.requestTransition(getCrashlyticsWindow(), PowerOnPage.this, PowerOnPage.this.getTransitionHandler(
                PageAnimator.Type.FLIP, PageAnimator.Direction.NORMAL));
          }
        });
        
        // Forces AndroidIde to fetch the list of kits available.
        _ide.getKitProvider().fetchAvailableKits();
      }
    }, "Crashlytics Page Switcher").start();
  }

  static {
    // With Fabric enabled the ribbon sits at a fixed y of 60. Otherwise it is placed at 0.27 of
    // the free vertical space. For example, if the ribbon is 100 pixels high at y 60, the logo
    // goes at 60 + 100 + 5 = 165.
    RIBBON_POSITION =
        new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_RIBBON.getIconWidth()), 
          PluginProperties.isFabricEnabled() ? 
              60 : MathUtil.weightedAlign(UiConstants.APP_HEIGHT, IMG_RIBBON.getIconHeight(), 0.27));
    LOGO_POSITION =
        new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_LOGO.getIconWidth()), (int) RIBBON_POSITION.getY() + IMG_RIBBON.getIconHeight() + LOGO_PADDING);
    POWER_ON_WORDS_POSITION =
        new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_POWER_ON_WORDS.getIconWidth()), LOGO_POSITION.y + IMG_LOGO.getIconHeight() + WORDS_PADDING);
    // With Fabric enabled the button's bottom edge sits 99 pixels above the bottom of the window.
    // Otherwise the button uses a fixed y of 408.
    POWER_BUTTON_POSITION = 
        new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_POWER_NORMAL.getIconWidth()), 
            PluginProperties.isFabricEnabled() ? 
                UiConstants.APP_HEIGHT - IMG_POWER_NORMAL.getIconHeight() - POWER_BUTTON_PADDING_BOTTOM : 408);
  }

  @Override
  public boolean isInterruptable() {
    return true;
  }

  /**
   * Returns the open projects that have an API key and a matching app, or absent if no user
   * is signed in or the apps could not be retrieved.
   */
  public Optional<List<Pair<IdeProject, App>>> getProjectsWithApps() {
    // With no current user this returns absent at once and makes no network call.
    if (DeveloperTools.getWebApi().getCurrentUser() != null) { 
      try {
        List<Pair<IdeProject, App>> projectsWithApps = new LinkedList<Pair<IdeProject, App>>();
  
        // Projects with a null or empty API key are skipped. Each remaining project calls
        // getAppForProject, which fetches the app list again for that project.
        for (IdeProject project : _ide.getProjects()) {
          String apiKey = _ide.getApiKey(project);
  
          if (apiKey != null && apiKey.length() > 0) {
            App app = getAppForProject(project);
            if (app != null) {
              DeveloperTools.logD("Crashlytics setting initial app to " + app.getName());
              projectsWithApps.add(new Pair<IdeProject, App>(project, app));
            }
          }
        }
  
        // The list may be present but empty when no project has a key and a matching app.
        return Optional.of(projectsWithApps);
      } catch (Exception e) {
        // Any exception, including AuthenticationException from getAppForProject, is logged and
        // turned into absent, which sends the user to the login page.
        DeveloperTools.logE("Crashlytics was unable to retrieve apps for projects.", e);
      }
    }
    
    return Optional.absent();
  }

  /**
   * Transparent and borderless, and sized to the normal icon, so only the image is drawn and
   * clickable.
   */
  static class PowerOnButton extends JButton {
    public PowerOnButton() {
      setIcon(IMG_POWER_NORMAL);
      setPressedIcon(IMG_POWER_ACTIVE);
      setDisabledIcon(IMG_POWER_NORMAL);
      setRolloverIcon(IMG_POWER_HOVER);
      setBorder(null);
      setBorderPainted(false);
      setContentAreaFilled(false);
      setSize(IMG_POWER_NORMAL.getIconWidth(), IMG_POWER_NORMAL.getIconHeight());
      setBackground(new Color(0, 0, 0, 0));
    }
  }

  /**
   * Returns the first app from App.getMatchingApps for inProject's id. If there is none, it
   * returns the first match for any open project, so the app may belong to a different project. It
   * returns null when the fetch throws IOException or yields no apps.
   */
  public App getAppForProject(IdeProject inProject) throws AuthenticationException {
    WebApi webApi = DeveloperTools.getWebApi();
    List<App> apps = null;

    try {
      apps = webApi.getApps(false);
    } catch (IOException e) {
      return null;
    }

    if (apps != null && !apps.isEmpty()) {
      if (inProject != null) {
        // check the passed in project first
        List<App> matchingApps = App.getMatchingApps(inProject.getId(), apps);
        
        if (matchingApps.size() > 0) {
          return matchingApps.get(0);
        }
      }

      // check if any open project has a matching app
      for (IdeProject project : _ide.getProjects()) {
        // This fallback runs even when inProject is null, and it checks projects in the order
        // _ide.getProjects() returns them.
        List<App> anotherMatchingApp = App.getMatchingApps(project.getId(), apps);
        
        if (anotherMatchingApp.size() > 0) {
          return anotherMatchingApp.get(0);
        }
      }
    }

    return null;
  }
}
