/*
 * Shows the code changes an Onboarder produces for a kit and applies them on a background thread
 * when Next is clicked. Each time the page is shown, onShow regenerates the changes and falls back
 * to manual directions if generation throws. It rebuilds the accordion list only when the result
 * differs, and it stores the changes and the directions flag that onClickNext and the onboarding
 * runnable later read. After all changes apply, the page moves through layout, code and proguard
 * directions pages to validation. skipIfNeeded runs before the page is shown and either inserts a
 * warning page, skips this page entirely, or shows it.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.AccordionListView;
import com.crashlytics.swing.CodePanelFactory;
import com.crashlytics.swing.CollapsiblePanel;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.ProgressUpdater;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.AwsBlockCodeFactory;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Feature;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.OnboardingExample;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.android.onboard.StripeCodeBlockFactory;
import com.crashlytics.tools.android.onboard.TwitterDigitsCodeBlockFactory;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Onboard page that lists the code changes that will be applied and applies
 * them when the user clicks "Apply".
 *
 *
 */
public class OnboardPage extends AppPage.BackButtonAppPage {

  private static final String ID = "Onboard";
  private static final int MAVEN_LINK_PADDING = 30;

  /**
   * Single thread, so onboarding runs submitted by repeated Next clicks execute one after another,
   * never in parallel; dispose shuts it down.
   */
  private final ExecutorService _onboardingExecutor = Executors.newSingleThreadExecutor();

  private final JLabel _instructions;
  private final JLabel _outro;
  private final Organization _org;
  private final Kit _kit;
  private final Optional<Feature> _feature;
  private final IdeProject _project;
  private final Repository _kitRepository;
  private final Optional<KitAccount> _kitAccount;
  /**
   * True when onShow had to fall back to manual directions; it decides the button label and
   * whether workspace changes are applied at show time or at apply time.
   */
  private boolean _codeChangesAreDirections;

  /**
   * Null until onShow first succeeds; it is compared against each new result so an unchanged list
   * is not rebuilt, and the onboarding runnable iterates it.
   */
  private List<CodeChange> _onboardChanges;
  private AccordionListView _codeViews = null;
  /**
   * Kept so the Back button can cancel an onboarding run still in progress.
   */
  private Future<?> _onboardingFuture;
  private boolean _hasKitsEnabled;
  private ProgressUpdater _progressUpdater;
  /**
   * Looks up the window's current page on every call, so progress reaches whichever page is
   * showing at that moment rather than this one.
   */
  private Callback<Progress> _callback;
  private final AndroidIde _ide;

  /**
   * Onboard page with a back button.
   *
   *
   */
  public OnboardPage(final AppPage backPage, final AndroidIde ide, final IdeProject project, Organization org,
      final Kit kit, final Optional<Feature> feature, final Repository kitRepository,
      Optional<KitAccount> kitAccount, final boolean hasKitsEnabled, final KitAction kitAction) {
    super(backPage, ID,
        EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));

    // A space keeps the title on one line, and a newline splits it, e.g. "Add <kit>\nto your
    // project".
    final String titleDelimiter =  PluginProperties.isFabricEnabled() ? " " : "\n";

    // UPDATE and UPGRADE produce "... in your project"; any other action falls to the default and
    // produces "Add ... to your project".
    switch (kitAction) {
      case UPDATE:
        setTitleText(new StringBuilder("Update ")
          .append(kit.getPrettyName())
          .append(titleDelimiter)
          .append("in your project")
          .toString());
        break;
      case UPGRADE:
        setTitleText(new StringBuilder("Upgrade ")
          .append(kit.getPrettyName())
          .append(titleDelimiter)
          .append("in your project")
          .toString());
        break;
      default:
        setTitleText(new StringBuilder("Add ")
          .append(kit.getPrettyName())
          .append(titleDelimiter)
          .append("to your project")
          .toString());
        break;
    }


    _project = project;
    _org = org;
    _kit = kit;
    _feature = feature;
    _ide = ide;
    _kitRepository = kitRepository;
    _kitAccount = kitAccount;
    _hasKitsEnabled = hasKitsEnabled;
    final AppWindow window = getCrashlyticsWindow();
    _callback = new Callback<Progress>() {
      @Override public void call(Progress element) {
        window.getCurrentPage().getProgressBar().call(element);
      }
    };

    // Add the instructions text to the GUI
    _instructions = new JLabel(buildInstructionsText(true));
    _instructions.setFont(UiConstants.INTRO_FONT);
    _instructions.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    // Fixed width of 300 with the height the font needs for a single line.
    _instructions.setSize(300, _instructions.getPreferredSize().height);
    _instructions.setLocation(20, 130);
    add(_instructions);

    // Add the outro text to the GUI
    _outro = new JLabel();
    _outro.setForeground(_instructions.getForeground());
    _outro.setFont(_instructions.getFont());
    add(_outro);

    // Add progress bar on the next button
    if (_progressUpdater == null) {
      // The progress bar is overlaid on the Next button, so progress appears in place of the
      // button while onboarding runs.
      _progressUpdater =
          ProgressUpdater.createButtonOverlaidProgressUpdater(getNextButton(), getWidth());
      final JComponent progressBar = _progressUpdater.getProgressBar();
      add(_progressUpdater.getProgressBar());
      add(_progressUpdater.getStatusBar());
      // Z-order index 1 sits just under the topmost component (index 0), keeping the bar above
      // most of the page.
      setComponentZOrder(progressBar, 1);
    }

    // Add the maven instructions
    if (_project.isUsingMaven()) {
      // The link appears only for projects that report Maven use.
      add(new LinkLabel(
          "<HTML><U>Using Maven?</U></HTML>", "https://crashlytics.com/downloads/maven", 2) {
        {
          setFont(UiConstants.TEXT_FONT);
          setIconTextGap(2);
          setSize(getPreferredSize());
          setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
          setHoverColor(UiConstants.COLOR_TEXT_HOVER);
          setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
          // Placed below the title: its y is the title's y plus the link's own height plus 30
          // pixels of padding.
          setLocation(UiConstants.APP_PADDING, OnboardPage.this._title.getY() + getHeight() + MAVEN_LINK_PADDING);
        }
      });
    }
  }

  /**
   * Installs a new list of changes, removing any earlier one first so only a single list is ever
   * on the page.
   */
  private void addListView(final AccordionListView listView) {
    // Set the size, and add it to the GUI
    listView.setLocation(PluginProperties.isFabricEnabled() ? 1 : 0, 160);
    listView.setMinimumSize(
        new Dimension(PluginProperties.isFabricEnabled() ? UiConstants.APP_WIDTH_WITHOUT_BORDER : 320, 300));
    // Minimum, maximum and actual size are all set to the same value, so layout cannot stretch or
    // shrink the list.
    listView.setMaximumSize(listView.getMinimumSize());
    listView.setSize(listView.getMinimumSize());

    if (_codeViews != null) {
      remove(_codeViews);
    }
    _codeViews = listView;
    add(_codeViews);
  }

  /**
   * Directions mode tells the user to make the edits by hand; otherwise the text says the tool
   * will make them.
   */
  private String buildInstructionsText(boolean codeChangesAreDirections) {
    if (codeChangesAreDirections) {
      return "Make the following changes to your code:";
    }
    return new StringBuilder(PluginProperties.isFabricEnabled() ? "Fabric" : "Crashlytics")
        .append(" will make the following changes:")
        .toString();
  }

  @Override protected void dispose() {
    // shutdownNow interrupts a running onboarding task and drops any queued one before the page is
    // torn down.
    _onboardingExecutor.shutdownNow();
    _onboardingFuture = null;
    super.dispose();
  }

  @Override protected void onShow() {
    super.onShow();

    // An absent onboarder is logged with a fresh exception for its stack trace, and the current
    // display is left as it was.
    Optional<Onboarder> onboarder = getOnboarder();
    if (!onboarder.isPresent()) {
      DeveloperTools.logE("Crashlytics aborted during onboarding", new RuntimeException());
      return;
    }

    // Try to generate the code changes, falling back to directions
    List<CodeChange> newOnboardChanges;
    // Reset before each attempt so a previous fallback does not carry over.
    _codeChangesAreDirections = false;
    try {
      newOnboardChanges = onboarder.get().getCodeChanges();
    } catch (OnboardException e) {
      DeveloperTools.logW("Non-fatal exception attempting to generate onboarding code, falling back to directions.", e);
      try {
        // Reached only if generating real code changes threw; if the directions also fail, the
        // method returns and the old list stays on screen.
        newOnboardChanges = onboarder.get().getCodeChangeDirections();
        _codeChangesAreDirections = true;
      } catch (OnboardException oe) {
        DeveloperTools.logE("Crashlytics tried to find changes, but they were missing", oe);
        return;
      }
    }

    // Rebuilding only on a difference avoids flicker when the same changes are shown again.
    if (!CodeChange.isSame(newOnboardChanges, _onboardChanges)) {
      // If the changes are different than the changes currently being displayed. Update them

      final List<CollapsiblePanel> accordionItems = new LinkedList<CollapsiblePanel>();
      boolean allEmpty = true;
      for (CodeChange codeChange : newOnboardChanges) {
        // Empty changes get no panel and do not count toward allEmpty.
        if (codeChange.isEmpty()) {
          continue;
        }

        CollapsiblePanel panel;
        try {
          panel = CodePanelFactory.create(codeChange, _codeChangesAreDirections);
        } catch (IOException e) {
          DeveloperTools.logW("Crashlytics could not create a representation of changes.", e);
          // A panel that fails to render is replaced by a text-only panel, so one bad file does
          // not hide the rest.
          panel = CodePanelFactory.createWithJustText(
              codeChange.getPrettyTitle(), "Crashlytics can't display this file.", false);
        }
        allEmpty = false;
        accordionItems.add(panel);
      }
      // When no change has content, including an empty list, the changes are stored and onboarding
      // starts at once as if Next were clicked; the rest of the method still builds the empty
      // list.
      if (allEmpty) {
        _onboardChanges = newOnboardChanges;
        onClickNext();
      }
      _instructions.setText(buildInstructionsText(_codeChangesAreDirections));
      getNextButton().setText(_codeChangesAreDirections ? "Next" : "Apply");

      // In directions mode the runnable skips workspace setup, so it is done here instead.
      if (_codeChangesAreDirections && onboarder.isPresent()) {
        setupWorkspace(onboarder.get());
      }

      if (accordionItems.size() == 0) {
        DeveloperTools.logD("Crashlytics did not find any changes to show.");
      }

      final AccordionListView listView = new AccordionListView(accordionItems, false);
      addListView(listView);
      _onboardChanges = newOnboardChanges;
      DeveloperTools.logD("Crashlytics added a list of changes with " + accordionItems.size() + " items.");
    } else {
      // No need to flicker the scrollpane if we are showing the same content
      DeveloperTools.logD("Crashlytics found changes, but they were the same as the changes currently being shown.");
    }
    _codeViews.revalidate();
  }

  @Override protected void onClickBack() {
    // cancel(true) interrupts the worker thread if it is mid-apply.
    if (_onboardingFuture != null) {
      _onboardingFuture.cancel(true);
      _onboardingFuture = null;
    }
    super.onClickBack();
  }

  @Override
  public void onClickNext() {
    // Disabled until the runnable re-enables it after a successful apply; the current directions
    // flag is captured into the runnable.
    setNextEnabled(false);
    _onboardingFuture = _onboardingExecutor.submit(getOnboardingRunnable(_codeChangesAreDirections));
  }

  private Runnable getOnboardingRunnable(final boolean codeChangesAreDirections) {
    return new Runnable() {
      @Override
      public void run() {
        // A fresh onboarder is fetched on the executor thread.
        final Optional<Onboarder> onboarder = getOnboarder();

        // Workspace changes run here only for real code changes; in directions mode onShow already
        // applied them.
        if (!codeChangesAreDirections && onboarder.isPresent()) {
          setupWorkspace(onboarder.get());
        }

        try {
          // Changes apply in list order, and the first exception stops the loop, shows an error
          // and returns without moving to the next page.
          for (CodeChange change : _onboardChanges) {
            change.applyChange();
          }
        } catch (Exception e) {
          DeveloperTools.logE("Error occurred during onboard.", e);
          getCrashlyticsWindow().getIde().showError(
              "Crashlytics",
              "An error occurred adding Crashlytics to your project. "
              + "If the problem persists, please contact Crashlytics support.",
              e);
          return;
        }

        // Progress, navigation and button state are Swing work, so they are posted to the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Fills the progress bar to 100 before leaving the page.
            _callback.call(new Progress("...", 100));
            requestTransition(getTransitionHandler(PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL));
            setNextEnabled(true);
          }
        });
      }
    };
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  private Optional<Onboarder> getOnboarder() {
    // Asks the IDE for an onboarder built from this page's project, org, kit, repository, account
    // and kit flag, with progress reported through _callback.
    return _ide.getOnboarder(_project, _org, _kit, _kitRepository, _kitAccount, _hasKitsEnabled, _callback);
  }

  /**
   * Builds a chain of providers (layout directions, then code, then proguard, then validation),
   * each created with the next as its successor. The transition starts at the layout step and
   * passes _backPage rather than this page as the current page.
   */
  private void requestTransition(final PageTransitionHandler pageHandler) {
    final List<CodeChange> manualLayoutDirections = Lists.newArrayList();
    final List<CodeChange> manualCodeDirections = Lists.newArrayList();
    final List<CodeChange> proguardDirections = _ide.getProguardConfigurationDirections(_kit);

    // Kit-specific manual directions are added by comparing the kit with constants; a kit that
    // matches none and no feature leaves both manual lists empty.
    if (OnboardingConstants.STRIPE_KIT.equals(_kit)) {
      manualCodeDirections.add(StripeCodeBlockFactory.getStripeManualCodeDirections(
                  OnboardingExample.ACTIVITY.get(), _kitAccount));
    }
    if (OnboardingConstants.DIGITS_KIT.equals(_kit)) {
      manualLayoutDirections.add(TwitterDigitsCodeBlockFactory.getManualLayoutDirections(
                  OnboardingExample.MAIN_LAYOUT.get()));
      manualCodeDirections.add(TwitterDigitsCodeBlockFactory.getManualCodeDirections(
                  OnboardingExample.ACTIVITY.get()));
    }
    if (OnboardingConstants.AWS_KIT.equals(_kit)) {
      manualCodeDirections.add(
              AwsBlockCodeFactory.getManualCodeDirections(
                      OnboardingExample.ACTIVITY.get()));
    }
    // A present feature may add code directions, layout directions, both or neither, depending on
    // which of its optionals are present.
    if (_feature.isPresent()) {
      if (_feature.get().getManualCodeDirections().isPresent()) {
        manualCodeDirections.add(_feature.get().getManualCodeDirections().get());
      }
      if (_feature.get().getManualLayoutDirections().isPresent()) {
        manualLayoutDirections.add(_feature.get().getManualLayoutDirections().get());
      }
    }

    final AppPageProvider validationPageProvider = ValidationPage.buildAppPageProvider(
        _project, _org, _kit);

    final AppPageProvider proguardPageProvider = DirectionsPage.buildAppPageProvider(
        DirectionsPage.Type.createProguardType(), proguardDirections, validationPageProvider);

    final AppPageProvider codePageProvider = DirectionsPage.buildAppPageProvider(
        DirectionsPage.Type.createCodeType(), manualCodeDirections, proguardPageProvider);

    final AppPageProvider layoutPageProvider = DirectionsPage.buildAppPageProvider(
        DirectionsPage.Type.createLayoutType(), manualLayoutDirections, codePageProvider);

    layoutPageProvider.requestTransition(getCrashlyticsWindow(), _backPage, pageHandler);
  }

  /**
   * Decides, before this page is shown, whether the user needs to see it at all.
   */
  public void skipIfNeeded(final PageTransitionHandler pageHandler) {
    // Projects that can't be onboarded get a warning page first
    if (!_project.isOnboardable()) {
      // The warning page's provider transitions back to this page, so the user sees the warning
      // first and then the onboard page.
      pageHandler.transition(
          new AarSupportWarningPage(_backPage, new AppPageProvider() {
            @Override
            public void requestTransition(final AppWindow window, final AppPage currentPage,
                final PageTransitionHandler pageHandler) {
              pageHandler.transition(OnboardPage.this);
            }
          }));
      return;
    }

    // Attempt to generate all onboarding - if it is successful, then don't ask the user to apply
    final Optional<Onboarder> onboardChange = getOnboarder();

    // When every change is empty, workspace setup runs on a SwingWorker thread. Then done() on the
    // event thread completes progress and jumps straight into the directions chain, so this page
    // is never shown. done() does not inspect whether doInBackground threw.
    if (Onboarder.allEmpty(onboardChange)) {
      new SwingWorker() {
        @Override
        public void done() {
          _callback.call(new Progress("...", 100));
          requestTransition(pageHandler);
        }

        @Override
        protected Object doInBackground() throws Exception {
          if (onboardChange.isPresent()) {
            setupWorkspace(onboardChange.get());
          }
          return null;
        }
      }.execute();
    } else {
      // Changes weren't all empty. Open up the onboard page
      pageHandler.transition(this);
    }
  }

  private void setupWorkspace(final Onboarder onboarder) {
    // Each workspace change is tried on its own; a failure is logged and the remaining changes are
    // still applied.
    for (final WorkspaceChange change : onboarder.getWorkspaceChanges()) {
      try {
        change.applyChange();
      } catch (Exception e) {
        DeveloperTools.logE("Non-fatal exception while adding Crashlytics to build path.", e);
      }
    }
  }

  @Override
  public ProgressUpdater getProgressBar() {
    // Returns the button overlay, which _callback reaches when this page is the window's current
    // page.
    return _progressUpdater;
  }

}
