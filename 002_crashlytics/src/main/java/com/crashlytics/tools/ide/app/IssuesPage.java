/*
 * Shows the selected app's fatal and non-fatal issue lists, plus a distribution tab when the app's
 * organization has beta distribution enabled. A strip of navigation toggles switches between these
 * cards inside a FadingCardPanel. The constructor builds the user header, navigation strip, app
 * switcher, card panes and controllers, then hands the starting app to onAppSelected. Selecting an
 * app updates the header and project build resources and tells each pane which app is shown. It
 * also schedules a beta-enrollment check on a single-thread polling executor shared with
 * IssuesController and BetaController. If the enrollment no longer matches whether a beta pane was
 * built, the page replaces itself with a new IssuesPage; controller and worker callbacks open
 * login, release-status, people or release-notes pages.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Issue;
import com.crashlytics.api.User;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.AppSelectionListener;
import com.crashlytics.swing.AppSelector;
import com.crashlytics.swing.FadingCardPanel;
import com.crashlytics.swing.FileChooser;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.NavigationButtonsPanel;
import com.crashlytics.swing.NavigationToggleButtonUi;
import com.crashlytics.swing.TextButtonFactory;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;
import com.crashlytics.tools.ide.app.ota.OtaPeoplePage;
import com.crashlytics.tools.ide.controller.beta.BetaController;
import com.crashlytics.tools.ide.controller.beta.RetrieveBetaEnrollmentWorker;
import com.crashlytics.tools.ide.controller.issues.IssuesController;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class IssuesPage extends AppPage implements AppSelectionListener, AppSelector.AppSelectorListener, RetrieveBetaEnrollmentWorker.BetaEnrollmentListener {

  /**
   * Tooltip text for the kits button, which is only built when the layout flag from
   * PluginProperties is on.
   */
  public static final String KITS = "Kits";
  /**
   * Page identifier passed to the AppPage constructor.
   */
  public static final String ID = "IssueSelection";

  /**
   * Curl image for the bottom-right corner label; pressing it opens the release notes page.
   */
  private static final ImageIcon CONTROL_REL_NOTES_CORNER =
      Resources.createIcon("resources/controls/control.button.curl.inactive.png");
  private static final ImageIcon CONTROL_APP_ARROW_ACTIVE =
      Resources.createIcon("resources/controls/control.app.arrow.active.png");
  private static final ImageIcon CONTROL_APP_ARROW_HOVER =
      Resources.createIcon("resources/controls/control.app.arrow.hover.png");
  private static final ImageIcon CONTROL_APP_ARROW_INACTIVE =
      Resources.createIcon("resources/controls/control.app.arrow.inactive.png");

  /**
   * Only its height is used, to size MENU_BOUNDS.
   */
  private static final BufferedImage IMG_ISSUE =
      Resources.createImage("resources/images/image.issue-item.active.png");

  private static final Icon ICON_NAV_DISTRIBUTION_NORMAL =
      Resources.createIcon("resources/controls/control.button.nav.distribution.inactive.png");
  private static final Icon ICON_NAV_DISTRIBUTION_ACTIVE =
      Resources.createIcon("resources/controls/control.button.nav.distribution.active.png");

  private static final Icon ICON_NAV_NON_FATAL_NORMAL =
      Resources.createIcon("resources/controls/control.button.nav.issues.inactive.png");
  private static final Icon ICON_NAV_NON_FATAL_ACTIVE =
      Resources.createIcon("resources/controls/control.button.nav.issues.active.png");

  private static final Icon ICON_NAV_FATAL_NORMAL =
      Resources.createIcon("resources/controls/control.button.nav.fatal.inactive.png");
  private static final Icon ICON_NAV_FATAL_ACTIVE =
      Resources.createIcon("resources/controls/control.button.nav.fatal.active.png");

  private static final Icon ICON_NAV_KIT_KITS_NORMAL =
      Resources.createIcon("resources/controls/control.button.nav.kit.kits.inactive.png");
  private static final Icon ICON_NAV_KIT_KITS_ACTIVE =
      Resources.createIcon("resources/controls/control.button.nav.kit.kits.active.png");

  /**
   * Preference key handed to FileChooser, together with the app's loaded preferences, when picking
   * an APK.
   */
  private static final String APK_UPLOAD_PREF_KEY = "APK_UPLOAD_SELECTED_FILE";


  private static final int OFFSET_Y_IMG_ISSUE = 4;

  /**
   * Band starting at y = 76 and spanning the background width, with height 4 + image height + 2.
   * Its top y places _issueView and the app selector, and paintComponentExtras draws separator
   * lines along its top and bottom edges.
   */
  private static final Rectangle MENU_BOUNDS = new Rectangle(0, 76,
      AppWindow.APP_BACKGROUND.getWidth(), OFFSET_Y_IMG_ISSUE + IMG_ISSUE.getHeight() + 2);

  private static final int PADDING_X = 10;
  private static final int CONTENT_HEIGHT = 410;
  /**
   * Button height is 36 when the layout flag is on and 30 otherwise.
   */
  private static final Dimension NAV_BUTTON_DIM =
      new Dimension(48, PluginProperties.isFabricEnabled() ? 36 : 30);
  /**
   * Height left for the issue cards under the nav strip: 410 - 36 = 374 with the flag, or 410 - 30
   * = 380 without it.
   */
  private static final int ISSUES_PANEL_HEIGHT = CONTENT_HEIGHT - NAV_BUTTON_DIM.height;

  /**
   * Separator colours: black at alpha 200 and gray at alpha 50.
   */
  private static final Color COLOR_MENU_BLACK = UiUtils.alphaColor(Color.BLACK, 200);
  private static final Color COLOR_MENU_GRAY = UiUtils.alphaColor(Color.GRAY, 50);

  /**
   * Static, so a page rebuilt by redisplayPage still sees the last fetched list. It is replaced
   * wholesale by the app fetch in onAppSelected and by asyncRefreshAppList, and is read when the
   * switch-app button is pressed.
   */
  private static List<App> _apps = new LinkedList<>();

  /**
   * Single thread, so controller polling and enrollment checks run one at a time in submission
   * order. dispose shuts it down.
   */
  private final ScheduledExecutorService _pollingExecutor =
      Executors.newSingleThreadScheduledExecutor();

  private final User _user;
  private final IssuesPane _fatalPane;
  private final IssuesPane _nonFatalPane;
  private final Optional<BetaPane> _betaPane;
  private final IssuesController _issuesController;
  private final BetaController _betaController;

  /**
   * Stays absent until an app is selected; onAppSelected compares against it to ignore reselecting
   * the same app.
   */
  private Optional<App> _app = Optional.absent();
  /**
   * Replaced with _ide.getProject(app) on every real app change.
   */
  private Optional<IdeProject> _project;
  private AppIconNameLabel _appIconNameLabel;
  private JLabel _userName;
  private JLabel _orgName;
  private FadingCardPanel _issueCardContainer;
  private JPanel _issueView;
  private AndroidIde<IdeProject> _ide;
  /**
   * Assigned only when makeNavigationPanel is told distributions are enabled, otherwise null.
   * Callers guard it with isBetaDistibutionEnabled(_app).
   */
  private JToggleButton _distrosNavButton;

  /**
   * Two minutes, i.e. 120000 ms, between beta-enrollment checks.
   */
  private static final long ENROLLMENTS_CHECK_DELAY = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
  /**
   * Starts at 0, so the first paneShown that has an app always submits a check.
   */
  private long _lastEnrollmentsCheckTimeMillis = 0;

  private AppSelector _appSelector;

  /**
   * Order matters here: _issueCardContainer and _appSelector must exist before onAppSelected runs
   * at the end. With no app, that call opens the selector straight away.
   */
  public IssuesPage(AppWindow shell, Optional<App> optionalApp, Optional<IdeProject> project, User user) {
    super(shell, ID, EnumSet.noneOf(PageConfig.class));
    _ide = shell.getIde();
    _project = project;
    _user = user;

    int imageSize = 22;
    final Dimension gravatarSize = new Dimension(imageSize, imageSize);
    GravatarImageLabel gravatar = new GravatarImageLabel(user.getEmail(), imageSize);
    gravatar.setSize(gravatarSize);

    // With the layout flag on, the avatar sits in the bottom-left corner inset by APP_PADDING;
    // otherwise it sits at the fixed point (10, 493).
    int userImgX = PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : 10;
    int userImgY = PluginProperties.isFabricEnabled() ? UiConstants.APP_HEIGHT - imageSize - UiConstants.APP_PADDING : 493;
    gravatar.setLocation(userImgX, userImgY);
    add(gravatar);

    int userNameY = PluginProperties.isFabricEnabled() ? 493 : 495;
    _userName = new JLabel();
    _userName.setFont(PluginProperties.isFabricEnabled() ? UiConstants.FONT_DEFAULT : UiConstants.FONT_ISSUE_SUBTITLE);
    _userName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    // Name label starts PADDING_X to the right of the avatar.
    _userName.setLocation(userImgX + gravatar.getWidth() + PADDING_X, userNameY);
    _userName.setText(user.getName());
    _userName.setSize(_userName.getPreferredSize());
    add(_userName);

    _orgName = new JLabel();
    _orgName.setFont(PluginProperties.isFabricEnabled() ? UiConstants.FONT_DEFAULT : UiConstants.FONT_ISSUE_SUBTITLE);
    _orgName.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    // Org label sits directly under the name label. Its text is empty until updateAppHeader sets
    // it and recomputes its size.
    _orgName.setLocation(_userName.getX(), userNameY + _userName.getBounds().height);
    _orgName.setSize(_orgName.getPreferredSize());
    add(_orgName);

    // Container holding the navigation panel and the issue cards below it.
    _issueView = new JPanel();
    _issueView.setOpaque(false);
    _issueView.setLayout(null);
    _issueView.setLocation(0, MENU_BOUNDS.y);
    // Tall enough for the nav strip band plus the card area: ISSUES_PANEL_HEIGHT +
    // MENU_BOUNDS.height + 2.
    _issueView.setSize(getContentWidth(), ISSUES_PANEL_HEIGHT + MENU_BOUNDS.height + 2);
    add(_issueView);
    // Whether a distribution tab and beta pane exist is fixed here from the initial app. Later
    // enrollment changes are handled by rebuilding the page, not by adding or removing the tab.
    boolean betaEnabled = isBetaDistibutionEnabled(optionalApp);

    JPanel navButtonsPanel = makeNavigationPanel(betaEnabled, PluginProperties.isFabricEnabled());
    _issueView.add(navButtonsPanel);

    final JButton switchAppButton = TextButtonFactory.create(CONTROL_APP_ARROW_INACTIVE);
    switchAppButton.setPressedIcon(CONTROL_APP_ARROW_ACTIVE);
    switchAppButton.setDisabledIcon(CONTROL_APP_ARROW_INACTIVE);
    switchAppButton.setRolloverIcon(CONTROL_APP_ARROW_HOVER);
    switchAppButton.setSize(new Dimension(
        CONTROL_APP_ARROW_HOVER.getIconWidth(), CONTROL_APP_ARROW_HOVER.getIconHeight()));
    final int switchAppY = UiConstants.APP_Y;
    // With the flag, the button is inset by APP_PADDING from the left; otherwise it sits PADDING_X
    // to the left of APP_X.
    final int switchAppX = PluginProperties.isFabricEnabled() ?
        UiConstants.APP_PADDING : UiConstants.APP_X - CONTROL_APP_ARROW_ACTIVE.getIconWidth() - PADDING_X;
    switchAppButton.setLocation(switchAppX, switchAppY);

    switchAppButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Passes whatever list is currently cached, which asyncRefreshAppList may be about to
        // replace.
        _appSelector.onAppSwitchPressed(_apps);
      }
    });
    add(switchAppButton);

    // App icon and name start PADDING_X to the right of the switch button.
    _appIconNameLabel = new AppIconNameLabel(switchAppX + switchAppButton.getWidth() + PADDING_X);
    add(_appIconNameLabel);
    _issueCardContainer = new FadingCardPanel();

    _issuesController = new IssuesController(_pollingExecutor, this);
    _fatalPane = new IssuesPane(Issue.EventType.CRASH, _issuesController);
    // Nav buttons later call _issueCardContainer.show with their text, so the cards must be added
    // under matching names.
    _fatalPane.addTo(_issueCardContainer);

    _nonFatalPane = new IssuesPane(Issue.EventType.NONFATAL, _issuesController);
    _nonFatalPane.addTo(_issueCardContainer);

    _betaController = new BetaController(_pollingExecutor, this);
    if (betaEnabled) {
      // betaEnabled is true only when optionalApp is present, so get() has a value here.
      _betaPane = Optional.of(new BetaPane(_betaController, optionalApp.get()));
      _betaPane.get().addTo(this, _issueCardContainer);
    } else {
      _betaPane = Optional.absent();
    }

    // Cards sit directly under the nav strip. With the flag, they start at x = 1 and use the
    // borderless app width, matching the nav panel.
    Rectangle bounds = PluginProperties.isFabricEnabled() ?
        new Rectangle(1, navButtonsPanel.getHeight(), UiConstants.APP_WIDTH_WITHOUT_BORDER, ISSUES_PANEL_HEIGHT) :
        new Rectangle(0, navButtonsPanel.getHeight(), _issueView.getWidth(), ISSUES_PANEL_HEIGHT);

    _issueCardContainer.setBounds(bounds);
    _issueView.add(_issueCardContainer);

    // The selector drops over the issue view below the nav strip.
    _appSelector = new AppSelector(this, _ide.getDataService(), this,
        _issueView, CONTENT_HEIGHT, MENU_BOUNDS.y, NAV_BUTTON_DIM.height);

    final JLabel relNotesCorner = new JLabel(CONTROL_REL_NOTES_CORNER);
    // 34x28 hit area in the bottom-right corner of the content.
    relNotesCorner.setBounds(getContentWidth() - 35, getContentHeight() - 31, 34, 28);
    relNotesCorner.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (e.getSource() == relNotesCorner) {
          // This provider transitions back to this same instance, so closing the release notes
          // returns to the existing page state instead of a new page.
          AppPageProvider thisPageProvider = new AppPageProvider() {
            @Override
            public void requestTransition(AppWindow window, final AppPage currentPage,
                                          PageTransitionHandler pageHandler) {
              pageHandler.transition(IssuesPage.this);
            }
          };

          StageableReleaseNotes releaseNotes = getCrashlyticsWindow()
              .getIde().getReleaseNotesManager().getKitAndPluginReleaseNotes();
          showPage(new ReleaseNotesPage(getCrashlyticsWindow(), thisPageProvider, releaseNotes, false),
              PageAnimator.Type.PEEL, PageAnimator.Direction.NORMAL);
          // The page leaves view, so the panes are told they are hidden.
          paneHidden();
        }
      }
    });
    add(relNotesCorner);

    // Runs last so every component it touches already exists.
    onAppSelected(optionalApp);
  }

  public void selectDistributionsTab() {
    if (isBetaDistibutionEnabled(_app)) {
      // doClick selects the toggle and runs its action, which shows the DISTRIBUTIONS card.
      _distrosNavButton.doClick();
    }
  }

  @Override
  protected void paintComponentExtras(Graphics g) {
    // Separator lines are only drawn without the layout flag, where the nav band has no border of
    // its own.
    if (!PluginProperties.isFabricEnabled()) {
      Graphics2D g2 = (Graphics2D) g.create();
      int line1Y = MENU_BOUNDS.y;
      int line2Y = line1Y + MENU_BOUNDS.height;

      g2.setColor(COLOR_MENU_GRAY);
      // Each gray line sits one pixel below its black line.
      g2.drawLine(0, line1Y + 1, getContentWidth(), line1Y + 1);
      g2.drawLine(0, line2Y + 1, getContentWidth(), line2Y + 1);

      g2.setColor(COLOR_MENU_BLACK);
      g2.drawLine(0, line1Y, getContentWidth(), line1Y);
      g2.drawLine(0, line2Y, getContentWidth(), line2Y);

      g2.dispose();
    }
  }

  @Override
  public boolean isInterruptable() {
    return true;
  }

  @Override
  protected void onShow() {
    super.onShow();
    paneShown();

    // While the distributions tab is showing, the launcher is told not to hide the window when it
    // is deactivated.
    if (isBetaDistibutionEnabled(_app) && _distrosNavButton.isSelected()) {
      setAllowHiding(false);
    }
  }

  @Override
  public void onHide() {
    super.onHide();
    paneHidden();
  }

  @Override
  protected void dispose() {
    // Panes are disposed before the executor stops. Hiding is then re-enabled in case the
    // distributions tab had turned it off.
    for (AppPane pane : getPanes()) {
      pane.dispose();
    }

    // shutdown rejects new tasks but lets tasks already queued finish.
    _pollingExecutor.shutdown();
    setAllowHiding(true);

    super.dispose();
  }

  @Override
  public void onAppSelected(App app) {
    onAppSelected(Optional.of(app));
  }

  /**
   * With no app, fetches the app list and opens the selector. With a new app, either rebuilds the
   * page (when the beta layout is wrong for the app's organization) or switches this page to it.
   * Reselecting the current app does nothing.
   */
  private void onAppSelected(Optional<App> app) {
    if (!app.isPresent()) {
      DeveloperTools.logD("No app selected, opening app selector.");

      try {
        // Synchronous fetch on the calling thread.
        List<App> apps = DeveloperTools.getWebApi().getApps(false);

        // _app stays absent, so the header shows placeholder values.
        _app = app;
        updateAppHeader();
        _apps = apps;
        _appSelector.onAppSwitchPressed(_apps);
      } catch (IOException e) {
        DeveloperTools.logW("Crashlytics was unable to read apps", e);
      } catch (AuthenticationException e) {
        DeveloperTools.logW("Crashlytics authentication failed.", e);
        // An authentication failure sends the user to the login page rather than the selector.
        showLoginPage(getCrashlyticsWindow().getController().getCrashlyticsKitConfiguredProvider(_project));
      }

      return;
    }

    // Optional.equals compares the wrapped apps with App.equals.
    if (app.equals(_app)) {
      return;
    }

    DeveloperTools.logD("Set app - member var: " + _app + ", input: " + app);
    // Panes stop showing the old app before anything else changes.
    paneHidden();

    // For example, a page built without a beta pane whose organization now has beta enabled is
    // rebuilt; this instance keeps its old _app.
    if (!betaUiMatchesCurrentEnrollment(app.get())) {
      DeveloperTools.logD("Beta UI does not match current enrollment state. Redisplaying page.");
      redisplayPage(app.get());
      return;
    }

    DeveloperTools.logD("Proceeding with normal app change.");

    _app = app;
    _project = _ide.getProject(_app.get());
    updateBuildResourcesFor(_ide, _project);

    // Hidden pages skip this; onShow calls paneShown when the page appears.
    if (isVisible()) {
      paneShown();
    }

    updateAppHeader();
    // Also update apps list while we're at it.
    asyncRefreshAppList();
  }

  /**
   * Does nothing without a project, or when the project has no API key. Any exception is logged
   * rather than thrown, so an app switch never fails here.
   */
  private void updateBuildResourcesFor(AndroidIde<IdeProject> ide, Optional<IdeProject> ideProjectOption) {
    if (!ideProjectOption.isPresent()) {
      return;
    }

    // Placeholder for the error log when the failure happens before the package name is read.
    String projectName = "MISSING";

    try {
      final IdeProject ideProject = ideProjectOption.get();
      final AndroidProject androidProject = _ide.createAndroidProject(ideProject);
      if (androidProject != null) {
        projectName = androidProject.getPackageName();
        if (!Strings.isNullOrEmpty(androidProject.getApiKey())) {
          AndroidBuildHandler buildHandler = ide.getBuildHandler(androidProject);

          if (buildHandler != null) {
            buildHandler.updateBuildResources();
            DeveloperTools.logD("Updated build resources for: " + projectName);
          } else {
            DeveloperTools.logD("No build handler available for: " + projectName);
          }
        } else {
          DeveloperTools.logD("Project API key was null or blank");
        }
      }
    } catch (Exception e) {
      DeveloperTools.logE("Failed to update build resources for: " + projectName, e);
    }
  }

  /**
   * True when "beta pane exists" and "organization has beta enabled" agree. Built with a pane and
   * now disabled gives false, as does the reverse.
   */
  private boolean betaUiMatchesCurrentEnrollment(App app) {
    if (_betaPane.isPresent() == app.getOrganization().isBetaDistibutionEnabled()) {
      return true;
    }
    return false;
  }


  /**
   * The icon is cleared first so the previous app's icon does not linger. The new one loads
   * asynchronously into the label at APP_ICON_SIZE. With no app, a default name, "com.example" and
   * an empty org name are shown.
   */
  private void updateAppHeader() {
    if (!_app.isPresent()) {
      _appIconNameLabel.setAppIcon(new ImageIcon());
      _appIconNameLabel.setNameText(TextResource.AppIconNameLabel_defaultAppName);
      _appIconNameLabel.setBundleIDText("com.example");
      _orgName.setText("");
      _orgName.setSize(_orgName.getPreferredSize());
    } else {
      _appIconNameLabel.setAppIcon(new ImageIcon());

      Optional<URL> icon = _app.get().getIconUrl();

      if (icon.isPresent()) {
        getDataService().getIcon(icon.get(), new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), UiConstants.APP_ICON_SIZE));
      }
      _appIconNameLabel.setNameText(_app.get().getName());
      _appIconNameLabel.setBundleIDText(_app.get().getBundleIdForDisplay());
      _orgName.setText(_app.get().getOrganization().getName());
      _orgName.setSize(_orgName.getPreferredSize());
    }
  }

  @Override
  public void onNewAppRequested() {
    // Onboarding returns to pages through a cross-fade handler.
    getCrashlyticsWindow().getController()
        .onboardNewApp(this, getTransitionHandler(PageAnimator.Type.CROSS_FADE, PageAnimator.Direction.NORMAL));
  }

  /**
   * Button order is fatal, non-fatal, then distributions when enabled; the kits button is separate
   * and only exists when kitsEnabled. The constructor passes the layout flag as kitsEnabled.
   */
  private JPanel makeNavigationPanel(boolean distributionbEnabled, boolean kitsEnabled) {

    List<JToggleButton> buttons = Lists.newArrayList();
    Optional<JButton> kitsButton = Optional.absent();

    // Fatal starts selected; the others start unselected.
    JToggleButton fatal = createNavToggleButton(
        Issue.EventType.CRASH.name, ICON_NAV_FATAL_NORMAL, ICON_NAV_FATAL_ACTIVE, true, kitsEnabled);

    JToggleButton nonFatal = createNavToggleButton(
        Issue.EventType.NONFATAL.name, ICON_NAV_NON_FATAL_NORMAL, ICON_NAV_NON_FATAL_ACTIVE, false, kitsEnabled);

    if (kitsEnabled) {
      kitsButton = Optional.of(createKitsNavButton(KITS, ICON_NAV_KIT_KITS_NORMAL, new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Reads _project at click time, so it uses the project of the app selected last.
          getCrashlyticsWindow().getController().setupKits(
              IssuesPage.this,
              getTransitionHandler(),
              _project);
        }
      }));
    }

    buttons.add(fatal);
    buttons.add(nonFatal);

    if (distributionbEnabled) {
      _distrosNavButton = createNavToggleButton(
          "DISTRIBUTIONS", ICON_NAV_DISTRIBUTION_NORMAL, ICON_NAV_DISTRIBUTION_ACTIVE, false, kitsEnabled);
      buttons.add(_distrosNavButton);
    }

    // Must match the card container width computed in the constructor.
    int navPanelWidth = PluginProperties.isFabricEnabled() ? UiConstants.APP_WIDTH_WITHOUT_BORDER : getContentWidth();

    JPanel navButtonsPanel =
        new NavigationButtonsPanel(
            kitsEnabled,
            NAV_BUTTON_DIM,
            navPanelWidth,
            kitsButton,
            buttons.toArray(new JToggleButton[buttons.size()]));
    navButtonsPanel.setLocation(PluginProperties.isFabricEnabled() ? 1 : 0, 0);
    navButtonsPanel.setSize(navPanelWidth, NAV_BUTTON_DIM.height);
    if (PluginProperties.isFabricEnabled()) {
      navButtonsPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, UiConstants.APP_TABLE_GRID_COLOR));
      navButtonsPanel.setOpaque(true);
      navButtonsPanel.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
    }
    return navButtonsPanel;
  }

  /**
   * Builds a new page with the same project and user. The new page recomputes its beta layout from
   * the app, and a null app makes it open the selector.
   */
  private void redisplayPage(App app) {
    showPage(
        new IssuesPage(getCrashlyticsWindow(), Optional.fromNullable(app), _project, _user),
        PageAnimator.Type.FLIP,
        PageAnimator.Direction.NORMAL);
  }

  /**
   * text is both the card name and the visible label. With kitsEnabled the label is empty and a
   * tooltip is shown instead, e.g. "DISTRIBUTIONS" becomes "Distributions". Because of
   * substring(0, 1), text must not be empty in that mode.
   */
  private JToggleButton createNavToggleButton(final String text, Icon normalIcon, Icon selectedIcon, boolean selected, boolean kitsEnabled) {
    String actionText = kitsEnabled ? "" : text;
    JToggleButton button = new JToggleButton(
        new AbstractAction(actionText) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Switches to the card registered under the same text.
            _issueCardContainer.show(text);
          }
        });
    button.setIcon(normalIcon);
    button.setSelectedIcon(selectedIcon);
    button.setUI(new NavigationToggleButtonUi(false));
    button.setSelected(selected);
    if (kitsEnabled) {
      button.setToolTipText(text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase());
    }
    return button;
  }

  /**
   * A plain button rather than a toggle: it opens the kits setup instead of switching cards.
   */
  private JButton createKitsNavButton(String tooltip, Icon icon, AbstractAction action) {
    JButton button = new JButton(action);
    button.setIcon(icon);
    button.setOpaque(false);
    button.setBorderPainted(false);
    button.setToolTipText(tooltip);
    button.setContentAreaFilled(false);
    button.setUI(new NavigationToggleButtonUi(true));
    return button;
  }

  private void asyncRefreshAppList() {
    getDataService().getApps(new Callback<List<App>>() {
      @Override
      public void call(final List<App> apps) {
        // The list is swapped on the event thread, the same thread that runs the switch button's
        // action which reads it.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            _apps = apps;
          }
        });
      }
    });
  }

  /**
   * Synchronized with paneHidden so show and hide passes over the panes do not interleave. Example
   * of the throttle with last check 1000000: at 1100000, 1100000 - 120000 = 980000 is not greater,
   * so nothing is submitted; at 1120001 it is 1000001, so a check runs.
   */
  private synchronized void paneShown() {
    if (!_app.isPresent()) {
      return;
    }

    for (AppPane pane : getPanes()) {
      pane.paneShown(_app.get());
    }

    // Re-check the beta enrollment at most once per ENROLLMENTS_CHECK_DELAY.
    long nowMillis = System.currentTimeMillis();
    if (nowMillis - ENROLLMENTS_CHECK_DELAY > _lastEnrollmentsCheckTimeMillis) {
      _lastEnrollmentsCheckTimeMillis = nowMillis;
      // The worker reports back through onBetaEnrollmentChanged or onBetaEnrollmentChangeFailed.
      _pollingExecutor.submit(new RetrieveBetaEnrollmentWorker(_app.get(), this));
    }
  }

  private synchronized void paneHidden() {
    for (AppPane pane : getPanes()) {
      pane.paneHidden();
    }
  }

  public void setAllowHiding(boolean allowHiding) {
    Launcher launcher = Launcher.getLauncher();
    // Without a launcher the call does nothing.
    if (launcher != null) {
      launcher.setHideOnDeactivate(allowHiding, 0);
    }
  }

  private static boolean isBetaDistibutionEnabled(Optional<App> app) {
    // False for an absent app.
    if (app.isPresent() && app.get().getOrganization().isBetaDistibutionEnabled()) {
      return true;
    }
    return false;
  }

  @Override
  public void onBetaEnrollmentChanged(App app, boolean enabled) {
    // The page is rebuilt whatever the new flag is; the new instance reads the flag from the app's
    // organization.
    redisplayPage(app);
  }

  @Override
  public void onBetaEnrollmentChangeFailed(Throwable t) {
    // Only authentication failures lead to the login page; other failures are left without a UI
    // change.
    if (t instanceof AuthenticationException) {
      onUnauthenticated();
    }
  }

  public void onUnauthenticated() {
    showLoginPage(getCrashlyticsWindow().getController().getCrashlyticsKitConfiguredProvider(_project));
  }

  public void onError() {
    // Re-shows this same page with a shake animation as error feedback.
    showPage(this, PageAnimator.Type.SHAKE, PageAnimator.Direction.NORMAL);
  }

  public void onReleaseSummarySelected(ReleaseSummary releaseSummary) {
    if (_app.isPresent()) {

      // Combines the app's name and display bundle id with the summary's instance identifier and
      // version fields.
      AppRelease appRelease = new AppRelease(_app.get().getName(),
          _app.get().getBundleIdForDisplay(), releaseSummary.instanceIdentifier, releaseSummary.displayVersion, releaseSummary.buildVersion);
      // Hiding is allowed again because the page leaves the distributions tab.
      setAllowHiding(true);

      showPage(new OtaDistributionStatusPage(this, getCrashlyticsWindow(),
          _app.get(), appRelease, _project, _user), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
    }
  }

  public void onHandlingDropUiStateChanged(Component newGlassPane, boolean handling) {
    // Navigation is disabled while a drop is being handled and re-enabled when handling ends.
    setNextEnabled(! handling);
    setBackEnabled(! handling);

    getCrashlyticsWindow().getDialog().setGlassPane(handling ? newGlassPane : getCrashlyticsWindow().getDialog().getGlassPane());
  }

  public void onApkUploading() {
    if (!_app.isPresent()) {
      return;
    }

    // Preferences load asynchronously; nothing happens when no app is selected.
    ListenableFuture<Preferences> futurePrefs =
        ((AndroidIde<IdeProject>) getCrashlyticsWindow().getIde()).loadPreferencesFor(_app.get());

    // directExecutor runs these callbacks on the thread that completes the future, so the UI work
    // is posted with invokeLater.
    Futures.addCallback(futurePrefs, new FutureCallback<Preferences>() {
      @Override
      public void onSuccess(final Preferences result) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            File selectedFile = null;

            try {
              selectedFile = new FileChooser(getCrashlyticsWindow(),
                  result, APK_UPLOAD_PREF_KEY, TextResource.IssuesPage_chooseApkTitle,
                  TextResource.IssuesPage_chooseApkSubtitle, ".apk").getFile();
            } catch (Exception e) {
              // A failing chooser reports to the beta controller; selectedFile stays null, so no
              // upload starts.
              _betaController.onApkError(e);
            }

            if (selectedFile != null) {
              // Reads _app when this task runs on the event thread.
              _betaController.onApkSelected(_app.get(), selectedFile);
            }
          }
        });
      }

      @Override
      public void onFailure(final Throwable t) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // A failed preferences load is reported as an APK error.
            _betaController.onApkError(t);
          }
        });
      }
    }, MoreExecutors.directExecutor());
  }

  public void onApkParsed(AppRelease appRelease, File apkFile) {
    if (_app.isPresent()) {
      // Hiding is re-enabled before leaving for the people page.
      setAllowHiding(true);
      showPage(new OtaPeoplePage(this, _app.get(), appRelease, apkFile, _project, _user),
          PageAnimator.Type.FLIP, PageAnimator.Direction.NORMAL);
    }
  }

  public Iterable<AppPane> getPanes() {
    // A new list on each call, in the order fatal, non-fatal, then beta when present.
    return _betaPane.isPresent() ? Lists.newArrayList(_fatalPane, _nonFatalPane, _betaPane.get()) :
        Lists.newArrayList(_fatalPane, _nonFatalPane);
  }
}
