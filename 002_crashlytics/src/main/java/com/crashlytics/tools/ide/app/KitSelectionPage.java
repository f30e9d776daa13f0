/*
 * Lists the kits that can be added to the project and shows a status for each one, derived from
 * two background lookups. Showing the page starts a worker that fetches the available kits. When
 * it finishes, it rebuilds the rows if the list changed, then starts two more workers: one checks
 * each kit's required code changes through an onboarder, and the other asks the web API which kits
 * the project's matching apps already have. Each worker's done method runs on the event thread,
 * stores its result in a field and calls refreshKitSelector, which recomputes every kit's status
 * from both results. A row's action request is mapped through KitAction and handed to the
 * KitSelectionHandler.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.ProgressUpdater;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitStatus;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.RequiresChanges;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class KitSelectionPage extends AppPage.BackButtonAppPage implements KitController {

  public static final String ID = "Kit";

  /**
   * Receives the chosen kit and its action, together with the window, this page as the back page
   * and a transition handler, so the handler can navigate onward.
   */
  public interface KitSelectionHandler {
    void kitSelected(AppWindow window,
                     AppPage backPage,
                     PageTransitionHandler handler,
                     Kit kit,
                     KitAction action);
  }

  private final AndroidIde _ide;
  private final IdeProject _project;
  private final Organization _organization;
  private final KitSelectionHandler _handler;

  private KitSelectionView _selector;
  /**
   * Per-kit result of the code-change check; a kit missing from this map counts as CHECKING when
   * its status is computed.
   */
  private Map<Kit, RequiresChanges> _kitOnboardingStatus = new HashMap<>();
  private Map<Kit, KitStatus> _kitStatus = new HashMap<>();
  private List<Kit> _availableKits = new LinkedList<>();
  /**
   * Backend identifiers of kits found on matching apps; it stays empty until the installed worker
   * finishes, so every kit starts out as not installed.
   */
  private Set<String> _installedKitBackendIdentifiers = new HashSet<>();

  /**
   * Each worker field holds the latest run, and a new run starts only when there is none or the
   * previous one is done, so calls made while a run is in progress do nothing.
   */
  private FetchAvailableKitsWorker _availableKitsWorker = null;
  private FetchOnboardingWorker _onboardingWorker = null;
  private FetchInstalledWorker _installedWorker = null;

  private PageTransitionHandler _pageHandler = new PageTransitionHandler() {
    @Override
    public void transition(final AppPage nextPage) {
      // Deferred to the event thread so that showPage touches Swing components only from that
      // thread, whichever thread calls transition.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Login and issues pages appear with a flip; every other page slides in.
          PageAnimator.Type animatorType = (nextPage instanceof LoginPage || nextPage instanceof IssuesPage)
              ? PageAnimator.Type.FLIP : PageAnimator.Type.SLIDE;
          showPage(nextPage, animatorType, PageAnimator.Direction.NORMAL);
        }
      });
    }
  };

  public KitSelectionPage(AppPage backPage,
                          AndroidIde ide,
                          IdeProject project,
                          Organization organization,
                          KitSelectionHandler handler) {
    super(backPage, ID,  EnumSet.of(AppPage.PageConfig.BACK_BUTTON, AppPage.PageConfig.SMALL_RIBBON));
    _ide = ide;
    _project = project;
    _organization = organization;
    _handler = handler;
    // Starts with an empty view, which the available-kits worker replaces with real rows.
    _selector = new KitSelectionView(Collections.<KitSelectionRow> emptyList());
    add(_selector);
    setTitleText(TextResource.KitSelectionPage_title);
  }

  /**
   * Builds a new status map instead of changing the old one, and remembers the first kit in list
   * order whose status is REQUIRES_UPGRADE. For example, kits A (NEW), B (REQUIRES_UPGRADE) and C
   * (REQUIRES_UPGRADE) give firstUpgradingKit B.
   */
  private void refreshKitSelector() {
    Map<Kit, KitStatus> statusByKits = new HashMap<Kit,KitStatus>();

    Optional<Kit> firstUpgradingKit = Optional.absent();
    for(Kit k : _availableKits) {
      KitStatus status = kitStatus(k);
      statusByKits.put(k, status);
      if (!firstUpgradingKit.isPresent() && status.equals(KitStatus.REQUIRES_UPGRADE)) {
        firstUpgradingKit = Optional.of(k);
      }
    }

    _kitStatus = statusByKits;
    _selector.redisplayKitViews(firstUpgradingKit, _kitStatus);
  }

  @Override
  protected void onShow() {
    super.onShow();
    startAvailableKitsWorker();
  }

  @Override
  protected void dispose() {
    // Cancelling with interruption makes this worker's done method return at once, so it no longer
    // refreshes the view or navigates from this page.
    if (_installedWorker != null && !_installedWorker.isDone()) {
      _installedWorker.cancel(true);
    }
    super.dispose();
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  private KitStatus kitStatus(Kit kit) {
    // If this kit has no result yet, its check is still running, so CHECKING is used.
    RequiresChanges requiresChanges = Optional.fromNullable(_kitOnboardingStatus.get(kit))
        .or(RequiresChanges.CHECKING);
    // The kit counts as installed when any matching app reports its backend identifier.
    return KitStatus.getStatus(_installedKitBackendIdentifiers.contains(kit.getBackendIdentifier())
        , requiresChanges);
  }

  @Override
  public void onKitAction(KitSelectionRow row, Kit kit) {
    // Uses the status map from the last refresh; DETECTING maps to no action, so the request is
    // dropped without calling the handler.
    Optional<KitAction> action = KitAction.get(_kitStatus.get(kit));
    if (action.isPresent()) {
      _handler.kitSelected(getCrashlyticsWindow(), this, getTransitionHandler(), kit, action.get());
    }
  }

  /**
   * Runs on a worker thread. It returns UNKNOWN when no onboarder can be created or its change
   * list cannot be computed; otherwise the highest change priority decides the result.
   */
  private RequiresChanges fetchKitRequiresChanges(final Kit kit) {
    Optional<Onboarder> onboarder = _ide.getOnboarder(
        _project,
        _organization,
        kit,
        OnboardingConstants.FABRIC_REPOSITORY,
        Optional.<Map<String, Boolean>>absent(),
        true,
        ProgressUpdater.createEmptyProgressCallback());
    if (!onboarder.isPresent()) {
      DeveloperTools.logD("Could not create onboarder for " + kit.getPrettyName() + " kit");
      return RequiresChanges.UNKNOWN;
    }
    // For this kit, a legacy artifact whose version starts with "0." or "1." forces UPGRADE before
    // any code changes are computed. For example, "1.1.13" gives UPGRADE, while "2.0" falls
    // through to the change check.
    if (kit.isSameArtifact(OnboardingConstants.CRASHLYTICS_KIT)) {
      Optional<String> version = _project.installedKitVersion(OnboardingConstants.LEGACY_CRASHLYTICS_KIT);
      if (version.isPresent() && (version.get().startsWith("1.") || version.get().startsWith("0."))) {
        return RequiresChanges.UPGRADE;
      }
    }

    List<? extends CodeChange> changes;
    try {
      changes = onboarder.get().getCodeChanges();
    } catch (OnboardException e) {
      DeveloperTools.logE("Crashlytics could not onboard this kit.", e);
      return RequiresChanges.UNKNOWN;
    }
    DeveloperTools.logD("Changes for " + kit.getPrettyName() + ":");
    for (CodeChange codeChange : changes) {
      DeveloperTools.logD(codeChange.toString());
    }
    // FORCED_UPGRADE gives UPGRADE, UPDATE gives UPDATE, NEW gives YES, and any other priority
    // gives NO.
    switch (HasChange.ChangePriority.getMax(changes)) {
      case FORCED_UPGRADE:
        return RequiresChanges.UPGRADE;
      case UPDATE:
        return RequiresChanges.UPDATE;
      case NEW:
        return RequiresChanges.YES;
      default:
        return RequiresChanges.NO;
    }
  }

  private void startAvailableKitsWorker() {
    if ((_availableKitsWorker == null || _availableKitsWorker.isDone())) {
      _availableKitsWorker = new FetchAvailableKitsWorker(_availableKits);
      _availableKitsWorker.execute();
    }
  }

  private void startOnboardingStatusWorker(List<Kit> possibleKits) {
   if ((_onboardingWorker == null || _onboardingWorker.isDone())) {
      _onboardingWorker = new FetchOnboardingWorker(possibleKits);
      _onboardingWorker.execute();
    }
  }

  private void startInstalledWorker() {
    if (_installedWorker == null || _installedWorker.isDone()) {
      _installedWorker = new FetchInstalledWorker();
      _installedWorker.execute();
    }
  }

  /**
   * Runs on a worker thread. It collects the union of kit identifiers over every organization app
   * that matches the project id, so an identifier reported by several apps is stored once;
   * authentication and I/O failures propagate to the worker's done method.
   */
  private Set<String> fetchInstalledKits() throws AuthenticationException,
          IOException {
    WebApi api = DeveloperTools.getWebApi();
    List<App> apps = api.getApps(_organization, true);
    List<App> matchingApps = App.getMatchingApps(_project.getId(), apps);
    Set<String> installedKits = new HashSet<>();
    for (App app : matchingApps) {
      for (String kitIdentifier : app.getKitBackendIdentifiers()) {
        installedKits.add(kitIdentifier);
        // Reporting this one kit's identifier also marks a second kit as installed, so a project
        // that has the first is treated as having both.
        if (kitIdentifier.equals(OnboardingConstants.TWITTER_KIT.getBackendIdentifier())) {
          installedKits.add(OnboardingConstants.DIGITS_KIT.getBackendIdentifier());
        }
      }
    }
    return installedKits;
  }
  private class FetchAvailableKitsWorker extends SwingWorker<List<Kit>, Void> {

    private final List<Kit> _currentlyAvailableKits;

    public FetchAvailableKitsWorker(List<Kit> availableKits) {
      _currentlyAvailableKits = availableKits;
    }

    /**
     * While the stored list is empty, this blocks on the kit provider's fetch. Once a non-empty
     * list is stored, later runs return that same list, so done sees no change and skips the
     * rebuild.
     */
    @Override protected List<Kit> doInBackground()
            throws InterruptedException, ExecutionException {
      if (_currentlyAvailableKits.isEmpty()) {
        Future<List<Kit>> worker = _ide.getKitProvider().fetchAvailableKits();
        // Note that this is a blocking operation.
        return worker.get();
      } else {
        return _currentlyAvailableKits;
      }
    }

    /**
     * Displays available kits on completion.
     */
    @Override protected void done() {
      if (isCancelled()) {
        return;
      }

      try {
        // Copied and compared element by element in order, so a result with the same kits in the
        // same order keeps the current view.
        LinkedList<Kit> newAvailableKits = new LinkedList<>(get());
        if (!Iterables.elementsEqual(newAvailableKits, _availableKits)) {
          // This condition should only be reached once, when we first load the available kit list.
          ArrayList<KitSelectionRow> newRows = new ArrayList<>();
          for (Kit kit : newAvailableKits) {
            KitSelectionRow row;
            // The row style depends on the size of the whole list: above the default kit count
            // every row is condensed, otherwise every row is expanded, and all rows start in
            // DETECTING.
            if (newAvailableKits.size() > OnboardingConstants.DEFAULT_KITS.size()) {
              // More kits than the default kits are shown in condensed rows.
              row = new CondensedKitSelectionRow(kit, KitStatus.DETECTING, KitSelectionPage.this);
            } else {
              row = new ExpandedKitSelectionRow(kit, KitStatus.DETECTING, KitSelectionPage.this);
            }
            newRows.add(row);
          }

          // The new list is stored before the view is swapped, and revalidate lays the page out
          // again with the new view.
          _availableKits = newAvailableKits;
          remove(_selector);
          _selector = new KitSelectionView(newRows);
          add(_selector);
          revalidate();
        }
      } catch (InterruptedException e) {
        DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
      } catch (ExecutionException e) {
        DeveloperTools.logW("Crashlytics encountered an exception while retrieving available kits.", e);
      }
      // Runs even after a failed fetch, so statuses are refreshed and both lookups start with
      // whatever list is stored; with an empty list, the onboarding worker returns an empty map.
      refreshKitSelector();
      startOnboardingStatusWorker(_availableKits);
      startInstalledWorker();
    }
  }

  private class FetchInstalledWorker extends SwingWorker<Set<String>,Void> {

    @Override protected Set<String> doInBackground()
        throws Exception {
      return fetchInstalledKits();
    }

    @Override protected void done() {
      if (isCancelled()) {
        return;
      }
      try {
        _installedKitBackendIdentifiers = get();
        refreshKitSelector();
      } catch (IllegalArgumentException e) {
        DeveloperTools.logW("Crashlytics couldn't find " + _project + " in the current workspace", e);
      } catch (InterruptedException e) {
        DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
      } catch (ExecutionException e) {
        // An authentication failure in fetchInstalledKits arrives wrapped in ExecutionException
        // and sends the user to the login page; any other failure is only logged, and kits stay
        // not installed.
        if (e.getCause() instanceof AuthenticationException) {
          DeveloperTools.logW("Crashlytics was unable to authenticate.", e);
          showLoginPage(KitSelectionPage.this);
        } else {
          DeveloperTools.logW("Crashlytics encountered an exception while retrieving twitter apps.", e);
        }
      }
    }
  }

  private class FetchOnboardingWorker extends SwingWorker<Map<Kit, RequiresChanges>, Void> {
    private List<Kit> _possibleKits;
    
    private FetchOnboardingWorker(List<Kit> possibleKits) {
      _possibleKits = possibleKits;
    }

    @Override protected Map<Kit, RequiresChanges> doInBackground() 
        throws Exception {
      Map<Kit, RequiresChanges> kitOnboardingStatus = new HashMap<>();
      // Kits are checked one after another on this thread, and each gets an entry, so once this
      // finishes no checked kit is left as CHECKING.
      for (Kit kit : _possibleKits) {
        RequiresChanges requiresChanges = fetchKitRequiresChanges(kit);
        kitOnboardingStatus.put(kit, requiresChanges);
        if (requiresChanges == RequiresChanges.UPDATE) {
          // There is an update, so let's try to download the release notes for the new kit
          int latestKitIndex = _availableKits.indexOf(kit);
          if (latestKitIndex != -1) {
            _ide.getReleaseNotesManager()
                    .downloadKitReleaseNotes(kit.getPackageName(), _availableKits.get(latestKitIndex).getVersion());
          }
        }
      }
      return kitOnboardingStatus;
    }

    /**
     * Updates the displayed kit statuses on completion.
     */
    @Override protected void done() {
      if (isCancelled()) {
        return;
      }

      try{
        // The whole map is replaced at once before statuses are recomputed.
        _kitOnboardingStatus = get();
        refreshKitSelector();
      } catch (InterruptedException e) {
        DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
      } catch (ExecutionException e) {
        // Any failure of the change checks is logged and then sends the user to the login page.
        DeveloperTools.logW("Crashlytics encountered an exception while determining kit status", e);
        showLoginPage(KitSelectionPage.this);
      }
    }
  }
}
