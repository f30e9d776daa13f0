/*
 * Drives the plugin's step-by-step onboarding flow. Each step either settles its own choice or
 * moves to a page whose handler calls back into the next step. The chain runs from setupKits
 * (project) to setupKitsForProject (login and organization), setupKitsForOrganization (kit and
 * action), checkTermsThenSetupKit (terms and account keys), setupKit (feature) and setupFeature
 * (onboarding or issues page). Choices travel forward as final parameters captured by anonymous
 * handlers; the only fields are the window and IDE given to the constructor. Failures usually land
 * on a login page whose provider retries the failed step or returns to an earlier page.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.Agreement;
import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.api.TermsOfService;
import com.crashlytics.api.User;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.Feature;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppPageProvider;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.ExistingAccountDetailsPage;
import com.crashlytics.tools.ide.app.FeatureSelectionPage;
import com.crashlytics.tools.ide.app.IssuesPage;
import com.crashlytics.tools.ide.app.KitAction;
import com.crashlytics.tools.ide.app.KitSelectionPage;
import com.crashlytics.tools.ide.app.LoginPage;
import com.crashlytics.tools.ide.app.MigrationPage;
import com.crashlytics.tools.ide.app.OnboardPage;
import com.crashlytics.tools.ide.app.OrgSelectionPage;
import com.crashlytics.tools.ide.app.PageTransitionHandler;
import com.crashlytics.tools.ide.app.PowerOnPage;
import com.crashlytics.tools.ide.app.ProjectSelectionPage;
import com.crashlytics.tools.ide.app.TermsOfServicePage;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;

public class AppPageController {


  /**
   * The window every page is built on, also handed to handlers that take an AppWindow.
   */
  private final AppWindow _shell;
  private final AndroidIde _ide;


  public AppPageController(final AppWindow shell, final AndroidIde ide) {
    _shell = shell;
    _ide = ide;
  }

  /**
   * For a migrated user this returns a migration page whose provider, once triggered, starts kit
   * setup with CRASHLYTICS_KIT and INSTALL preset, so the kit selection page is skipped. Any other
   * user gets the power-on page.
   */
  public AppPage getPluginInitializationPage(boolean isMigratedUser) {
    if(isMigratedUser) {
      AppPageProvider migrationLandingPageProvider = new AppPageProvider() {
        @Override
        public void requestTransition(final AppWindow ignored, final AppPage currentPage,
            final PageTransitionHandler pageHandler) {
          // Built when the provider fires, not when the migration page is made, so it reflects
          // whether a user is logged in at that moment.
          AppPage backPage = getCrashlyticsKitConfiguredPage(Optional.<App>absent(),
              Optional.<IdeProject>absent());
          setupKits(backPage, pageHandler,
              Optional.<IdeProject>absent(),
              false,
              Optional.<Pair<Kit, KitAction>>of(
                  new Pair<Kit, KitAction>(OnboardingConstants.CRASHLYTICS_KIT, KitAction.INSTALL)));
        }
      };
      return new MigrationPage(_shell, migrationLandingPageProvider);
    } else {
      return new PowerOnPage(_shell);
    }
  }

  /**
   * Starts the setup flow right away with the given kit and INSTALL preset. isNewApp is false, so
   * the organization is matched to the project's API key where possible.
   */
  public void installKit(final PageTransitionHandler handler, final Kit kitToInstall) {
    // Built once, before the provider, so it reflects the login state at call time.
    final AppPage backPage = getCrashlyticsKitConfiguredPage(Optional.<App>absent(),
        Optional.<IdeProject>absent());
    AppPageProvider kitInstallPageProvider = new AppPageProvider(){
      @Override
      public void requestTransition(AppWindow ignored, AppPage ignored2, PageTransitionHandler pageHandler) {
        setupKits(backPage, pageHandler,
            Optional.<IdeProject>absent(),
            false,
            Optional.<Pair<Kit, KitAction>>of(new Pair<Kit, KitAction>(kitToInstall, KitAction.INSTALL)));
      }
    };
    // The provider ignores the page argument and uses the captured backPage.
    kitInstallPageProvider.requestTransition(_shell, backPage, handler);
  }

  /**
   * With Fabric disabled this goes straight to the issues page, or to login if no user is logged
   * in. Otherwise it runs kit setup with that page as the back page. app is used only to build the
   * back page.
   */
  public void getPluginLandingPage(final PageTransitionHandler pageHandler,
      Optional<IdeProject> project,
      Optional<App> app) {
    if (!PluginProperties.isFabricEnabled()) {
      pageHandler.transition(getCrashlyticsKitConfiguredPage(app, project));
    } else {
      setupKits(getCrashlyticsKitConfiguredPage(app, project), pageHandler, project);
    }
  }

  /**
   * isNewApp true means the organization is never looked up from the project's API key. It is
   * picked automatically only when exactly one exists.
   */
  public void onboardNewApp(final AppPage backPage, final PageTransitionHandler pageHandler) {
    setupKits(backPage, pageHandler, Optional.<IdeProject>absent(), true, Optional.<Pair<Kit, KitAction>>absent());
  }

  /**
   * No project is given, so setupKits picks the IDE's only project or asks the user.
   */
  public void setupKits(final PageTransitionHandler pageHandler) {
    AppPage backPage = getCrashlyticsKitConfiguredPage(Optional.<App>absent(), Optional.<IdeProject>absent());
    setupKits(backPage, pageHandler, Optional.<IdeProject>absent());
  }

  public void setupKits(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      Optional<IdeProject> project) {
    setupKits(backPage, pageHandler, project, false, Optional.<Pair<Kit, KitAction>>absent());
  }

  /**
   * The provider ignores the back page it receives and builds its own in setupKits.
   */
  public AppPageProvider getSetupKitsProvider() {
    return new AppPageProvider() {
      @Override
      public void requestTransition(final AppWindow ignored, final AppPage backPage,
          final PageTransitionHandler pageHandler) {
        setupKits(pageHandler);
      }
    };
  }

  /**
   * The app is looked up only when the transition is requested, with an absent project passed as
   * null and a null result turned into absent. On an AuthenticationException the login page gets
   * this same provider, so a successful login retries the lookup.
   */
  public AppPageProvider getCrashlyticsKitConfiguredProvider(final Optional<IdeProject> project) {
    return new AppPageProvider() {
      @Override
      public void requestTransition(final AppWindow shell, final AppPage backPage,
          final PageTransitionHandler pageHandler) {
        Optional<App> app;
        try {
          app = Optional.fromNullable(_ide.getAppForProject(project.orNull()));
        } catch (AuthenticationException e) {
          DeveloperTools.logW("Crashlytics authentication failed.", e);
          pageHandler.transition(
              new LoginPage(_shell, this, Optional.<String>absent()));
          return;
        }
        pageHandler.transition(getCrashlyticsKitConfiguredPage(app, project));
      }
    };
  }

  /**
   * With no logged-in user this returns a login page whose provider rebuilds this page after
   * login. Otherwise it returns the issues page for the user, app and project.
   */
  private AppPage getCrashlyticsKitConfiguredPage(Optional<App> app,
      Optional<IdeProject> project) {
    User user = DeveloperTools.getWebApi().getCurrentUser();
    if (user == null) {
      return new LoginPage(_shell, getCrashlyticsKitConfiguredProvider(project),
          Optional.<String>absent());
    }
    return new IssuesPage(_shell, app, project, user);
  }

  /**
   * First step of the flow. An absent project is replaced by the IDE's only project when exactly
   * one is open. With zero or several, the user picks on ProjectSelectionPage. For example, two
   * open projects show the selection page, while one goes straight to projectSelected with
   * backPage.
   */
  private void setupKits(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      Optional<IdeProject> project,
      final boolean isNewApp,
      final Optional<Pair<Kit, KitAction>> kitWithAction) {
    // Used both by the selection page and by the direct call below, so both paths continue the
    // same way with isNewApp and kitWithAction.
    ProjectSelectionPage.ProjectSelectionHandler projectHandler = new ProjectSelectionPage.ProjectSelectionHandler() {
      @Override
      public void projectSelected(final AppPage sourcePage, final PageTransitionHandler pageHandler,
          final IdeProject project) {
        setupKitsForProject(sourcePage, pageHandler, project, isNewApp, kitWithAction);
      }
    };

    Optional<IdeProject> selectedProject = project;
    if (!selectedProject.isPresent()) {
      List<IdeProject> projects = _ide.getProjects();
      if (projects.size() == 1) {
        selectedProject = Optional.of(projects.get(0));
      }
    }
    if (!selectedProject.isPresent()) {
      pageHandler.transition(new ProjectSelectionPage(_shell, backPage, projectHandler));
    } else {
      projectHandler.projectSelected(backPage, pageHandler, selectedProject.get());
    }
  }

  /**
   * Second step: needs a logged-in user and a non-empty organization list, then picks or asks for
   * an organization.
   */
  private void setupKitsForProject(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      final IdeProject project,
      final boolean isNewApp,
      final Optional<Pair<Kit, KitAction>> kitWithAction) {
    OrgSelectionPage.OrganizationSelectionHandler orgHandler = new OrgSelectionPage.OrganizationSelectionHandler() {
      @Override
      public void orgSelected(final AppPage sourcePage, final PageTransitionHandler pageHandler,
          final Organization org) {
        setupKitsForOrganization(sourcePage, pageHandler, project, org, kitWithAction);
      }
    };
    // Re-runs this whole step with the same arguments. It is given to each login page below so the
    // flow resumes here after login.
    AppPageProvider tryAgainProvider = new AppPageProvider() {
      @Override
      public void requestTransition(final AppWindow ignored, final AppPage currentPage,
          final PageTransitionHandler pageHandler) {
        setupKitsForProject(backPage, pageHandler, project, isNewApp, kitWithAction);
      }
    };

    User user = DeveloperTools.getWebApi().getCurrentUser();
    if (user == null) {
      pageHandler.transition(
          new LoginPage(_shell, tryAgainProvider, Optional.<String>absent()));
      return;
    }

    // Any exception from getOrgs is only logged at debug level and leaves orgs null. That case is
    // then handled like an empty list below.
    List<Organization> orgs = null;
    try {
      orgs = DeveloperTools.getWebApi().getOrgs(true);
    } catch (Exception e) {
      DeveloperTools.logD(
          "Crashlytics could not get a list of orgs. " + e.getMessage());
    }

    // A failed fetch (null) gives a login page with no message, and an empty list gives the noOrgs
    // message. Either way the user is logged out first.
    if (orgs == null || orgs.isEmpty()) {
      Optional<String>
          error =
          orgs == null
          ? Optional.<String>absent()
          : Optional.of(TextResource.ProjectSelectionPage_noOrgs);
      DeveloperTools.getWebApi().logout();
      DeveloperTools.logD("Crashlytics found an empty orgs list.");
      pageHandler.transition(new LoginPage(_shell, tryAgainProvider, error));
      return;
    }

    // For an existing app the organization is the one whose API key matches the project's. For a
    // new app it is chosen only when the list has one entry. For example, a new app with three
    // organizations, or a project whose key matches none, shows OrgSelectionPage.
    Optional<Organization> selectedOrganization = Optional.absent();
    if (!isNewApp) {
      selectedOrganization = findOrg(project, orgs);
    } else if (orgs.size() == 1) {
      selectedOrganization = Optional.of(orgs.get(0));
    }
    if (!selectedOrganization.isPresent()) {
      pageHandler.transition(new OrgSelectionPage(backPage, orgHandler));
    } else {
      orgHandler.orgSelected(backPage, pageHandler, selectedOrganization.get());
    }
  }

  /**
   * Third step. The fetcher is filled once here and shared by every kit chosen from this point, so
   * lookups use this data until an accepted agreement triggers a refetch.
   */
  private void setupKitsForOrganization(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      final IdeProject project,
      final Organization org,
      final Optional<Pair<Kit, KitAction>> kitWithAction) {
    final TermsAndAgreementFetcher
        termsAndAgreementFetcher = new TermsAndAgreementFetcher();
    termsAndAgreementFetcher.fetch();

    KitSelectionPage.KitSelectionHandler kitSelectionHandler = new KitSelectionPage.KitSelectionHandler() {
      @Override
      public void kitSelected(final AppWindow shell, final AppPage sourcePage,
          final PageTransitionHandler pageHandler,
          Kit kit,
          KitAction action) {
        checkTermsThenSetupKit(sourcePage,
            pageHandler,
            kit,
            action,
            project,
            org,
            termsAndAgreementFetcher);
      }
    };

    // With Fabric disabled the kit page is skipped and LEGACY_CRASHLYTICS_KIT is installed. With
    // Fabric enabled, a preset pair also skips the page, with fst as the kit and snd as the
    // action.
    if (!PluginProperties.isFabricEnabled()) {
      kitSelectionHandler.kitSelected(_shell, backPage, pageHandler, OnboardingConstants.LEGACY_CRASHLYTICS_KIT,
          KitAction.INSTALL);
    } else {
      if (!kitWithAction.isPresent()) {
        pageHandler.transition(
            new KitSelectionPage(backPage, _ide, project, org, kitSelectionHandler));
      } else {
        kitSelectionHandler.kitSelected(_shell, backPage, pageHandler, kitWithAction.get().fst, kitWithAction.get().snd);
      }
    }
  }

  /**
   * Terms are found by the kit's terms key. If none are found, the error login page only returns
   * to sourcePage and does not retry.
   */
  private void checkTermsThenSetupKit(final AppPage sourcePage,
      final PageTransitionHandler pageHandler,
      final Kit kit,
      final KitAction action,
      final IdeProject project,
      final Organization org,
      final TermsAndAgreementFetcher termsAndAgreementFetcher) {
    Optional<TermsOfService> terms = termsAndAgreementFetcher.findTerms(kit.getTermsKey());
    if (!terms.isPresent()) {
      pageHandler.transition(getForcedLoginPage("Failed to retrieve Terms of Service", sourcePage));
      return;
    }
    // Records acceptance by updating the existing agreement or creating one, then refetches so
    // later lookups see it. After that it decides how account keys are obtained.
    TermsOfServicePage.TermsAgreementHandler termsAgreementHandler = new TermsOfServicePage.TermsAgreementHandler() {
      @Override
      public void termsAgreed(final PageTransitionHandler pageHandler, boolean shouldCreateAccount) {
        try {
          Optional<Agreement> agreement = termsAndAgreementFetcher.findAgreement(kit.getTermsKey());
          if (agreement.isPresent()) {
            DeveloperTools.getWebApi().updateAgreement(agreement.get());
          } else {
            DeveloperTools.getWebApi().createAgreement(kit.getTermsKey());
          }
          termsAndAgreementFetcher.fetch();
          DeveloperTools.logD("Navigating to next page!");
          // Kits that list no account key names go on with no account at all.
          if (kit.getAccountKeyNames().isEmpty()) {
            setupKit(sourcePage, pageHandler, project, org, kit, action, Optional.<KitAccount>absent());
          } else if (TWITTER_KIT_OR_DIGITS(kit)
              || !KitAction.CONFIGURE.equals(action)) {
            // Twitter/Digits, or any kit not being configured: provision automatically when allowed,
            // otherwise ask for the account keys.
            if (shouldCreateAccount) {
              setupAccountAutomatically(sourcePage, pageHandler, project, org, kit, action);
            } else {
              setupAccountManually(sourcePage, pageHandler, project, org, kit, action,
                  "Enter your account keys.");
            }
          } else {
            // Configuring another kit: start from a template of its account keys.
            setupKit(sourcePage, pageHandler, project, org, kit, action,
                Optional.of(KitAccount.fromTemplate(kit.getAccountKeyNames())));
          }
        } catch (Exception e) {
          pageHandler.transition(
              getForcedLoginPage("Failed to accept Terms of Service", sourcePage));
        }
      }
    };

    Optional<Agreement> agreement = termsAndAgreementFetcher.findAgreement(kit.getTermsKey());
    // An agreement at least as recent as the terms means they need not be shown again.
    boolean termsAreValid = agreement.isPresent()
        && agreement.get().updatedAt.compareTo(terms.get().effectiveAt) >= 0;
    if (termsAreValid) {
      // When acceptance is already recorded, the terms page is skipped. Whether to create an
      // account then comes from the kit's hasAutomaticAccountProvisioning, not from a choice on
      // the page.
      termsAgreementHandler.termsAgreed(pageHandler, kit.hasAutomaticAccountProvisioning());
      return;
    }

    // Terms exist but are not yet accepted, so the user must accept them on this page. Its handler
    // then runs the same path as above.
    TermsOfServicePage
        termsOfServicePage =
        new TermsOfServicePage(sourcePage, kit, terms.get(), DeveloperTools.getWebApi().getCurrentUser(),
            termsAgreementHandler);
    pageHandler.transition(termsOfServicePage);
  }

  /**
   * True for a kit that is the same artifact as TWITTER_KIT or DIGITS_KIT.
   */
  private static boolean TWITTER_KIT_OR_DIGITS(final Kit kit) {
    return OnboardingConstants.TWITTER_KIT.isSameArtifact(kit)
        || OnboardingConstants.DIGITS_KIT.isSameArtifact(kit);
  }

  /**
   * Login page that shows the error message. Its provider only goes back to backPage, so the user
   * must repeat the step themselves.
   */
  private AppPage getForcedLoginPage(final String errorMessage, final AppPage backPage) {
    return new LoginPage(_shell, new AppPageProvider() {
      @Override
      public void requestTransition(final AppWindow ignored, final AppPage currentPage,
          final PageTransitionHandler pageHandler) {
        pageHandler.transition(backPage);
      }
    }, Optional.of(errorMessage));
  }

  /**
   * Creates the account on a background worker and returns at once. The handler runs later, when
   * the worker finishes. On failure, tryAgainProvider re-runs this method with the same arguments
   * after login.
   */
  private void setupAccountAutomatically(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      final IdeProject project,
      final Organization org,
      final Kit kit,
      final KitAction action) {
    final AppPageProvider tryAgainProvider = new AppPageProvider() {
      @Override
      public void requestTransition(final AppWindow ignored, final AppPage currentPage,
          final PageTransitionHandler pageHandler) {
        setupAccountAutomatically(backPage, pageHandler, project, org, kit, action);
      }
    };
    FetchKitAccountToken tokenWorker = new FetchKitAccountToken(
        DeveloperTools.getWebApi().getCurrentUser(),
        org,
        kit,
        _ide.getAccountApi(),
        new FetchKitAccountToken.KitAccountFetchedHandler() {
          @Override
          public void accountFetched(final Optional<KitAccount> kitAccount) {
            // An absent result sends the user to manual key entry instead of failing.
            if (!kitAccount.isPresent()) {
              // Account already exists, can't create new one automatically
              DeveloperTools.logD("Key not provided by backend: Account already existed.");
              setupAccountManually(backPage, pageHandler, project, org, kit, action,
                  "It appears your account already exists!\nEnter your account keys.");
              return;
            }
            // For TWITTER_KIT and DIGITS_KIT the fetched account is recorded in the project before
            // setup continues. An IOException goes through accountFetchFailed, so the user gets
            // the same retry login page.
            if ((OnboardingConstants.DIGITS_KIT.isSameArtifact(kit)
                || OnboardingConstants.TWITTER_KIT.isSameArtifact(kit))
                && kitAccount.isPresent()) {
              try {
                _ide.recordTwitterToken(kitAccount.get(), project);
              } catch (IOException e) {
                accountFetchFailed(e);
                return;
              }
            }
            setupKit(backPage, pageHandler, project, org, kit, action, kitAccount);
          }

          @Override
          public void accountFetchFailed(final Throwable exception) {
            DeveloperTools.logW(
                "Crashlytics could not provision an account for " + kit.getPrettyName(), exception);
            // The message names the kit's package name, while the log line uses its pretty name.
            pageHandler.transition(new LoginPage(_shell, tryAgainProvider,
                Optional.of("Unable to retrieve " + kit.getPackageName() + " API Key")));
          }
        });
    tokenWorker.execute();
  }

  // Fall back if we can't automatically provision new accounts
  private void setupAccountManually(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      final IdeProject project,
      final Organization org,
      final Kit kit,
      final KitAction action,
      final String reasonForManualSetup) {
    // The handler's backPage parameter shadows this method's one. setupKit therefore goes back to
    // the page that the details page supplies.
    pageHandler.transition(new ExistingAccountDetailsPage(backPage, kit, reasonForManualSetup,
        new ExistingAccountDetailsPage.AccountEntryHandler() {
          @Override
          public void accountInformationEntered(final AppPage backPage,
              final PageTransitionHandler pageHandler,
              final KitAccount kitAccount) {
            setupKit(backPage, pageHandler, project, org, kit, action, Optional.of(kitAccount));
          }
        }));
  }

  /**
   * Feature step. A kit with no features skips selection with an absent feature. The account in
   * tokenProvider passes unchanged to setupFeature.
   */
  private void setupKit(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      final IdeProject project,
      final Organization org,
      final Kit kit,
      final KitAction action,
      final Optional<KitAccount> tokenProvider) {
    FeatureSelectionPage.FeatureSelectionHandler featureSelectionHandler = new FeatureSelectionPage.FeatureSelectionHandler() {
      @Override
      public void featureSelected(final AppWindow shell, final AppPage backPage,
          final PageTransitionHandler pageHandler,
          final Optional<Feature> feature) {
        setupFeature(backPage, pageHandler, project, org, kit, action, feature, tokenProvider);
      }
    };
    if (kit.getFeatures().isEmpty()) {
      featureSelectionHandler.featureSelected(_shell, backPage, pageHandler, Optional.<Feature>absent());
    } else {
      pageHandler.transition(
          FeatureSelectionController.getFeatureSelectionPage(backPage, kit, featureSelectionHandler));
    }
  }

  private void setupFeature(final AppPage backPage,
      final PageTransitionHandler pageHandler,
      final IdeProject project,
      final Organization org,
      final Kit kit,
      final KitAction action,
      final Optional<Feature> feature,
      final Optional<KitAccount> kitAccount) {
    // Configuring the main kit ends on the issues page, with the app reloaded for the project.
    // Anything else builds an OnboardPage, whose repository depends on whether Fabric is enabled.
    if (OnboardingConstants.isCrashlyticsKit(kit) && KitAction.CONFIGURE.equals(action)) {
      getCrashlyticsKitConfiguredProvider(Optional.of(project)).requestTransition(_shell, backPage, pageHandler);
    } else {
      Repository repository = PluginProperties.isFabricEnabled()
                              ? OnboardingConstants.getFabricRepository(kit)
                              : OnboardingConstants.LEGACY_CRASHLYTICS_REPOSITORY;
      OnboardPage page = new OnboardPage(backPage,
          _ide,
          project,
          org,
          kit,
          feature,
          repository,
          kitAccount,
          PluginProperties.isFabricEnabled(), action);
      page.skipIfNeeded(pageHandler);
    }
  }


  /**
   * Returns absent when the project has no API key, which leads to the organization selection
   * page. Otherwise Iterables.tryFind returns the first organization whose API key equals the
   * project's. An organization with a null key never matches, because equals(null) is false.
   */
  private Optional<Organization> findOrg(final IdeProject project, final List<Organization> orgs) {
    final String projectApiKey = _ide.getApiKey(project);
    if (projectApiKey == null) {
      return Optional.absent();
    }
    return Iterables.tryFind(orgs, new Predicate<Organization>() {
      @Override
      public boolean apply(final Organization org) {
        return projectApiKey.equals(org.getApiKey());
      }
    });
  }

}
