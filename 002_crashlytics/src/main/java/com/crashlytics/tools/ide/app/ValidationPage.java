package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.ProjectLaunchEvent;
import com.crashlytics.tools.ide.ProjectLaunchListener;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.util.MathUtil;
import com.google.common.base.Optional;

import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ValidationPage extends AppPage.BackButtonAppPage
{
  public static final String ID = "validation";

  /**
   * States this page can be in.
   *
   */
  enum State
  {
    /**
     * Waiting for the app to be validated.
     */
    WAITING,

    /**
     * The app is launching.
     */
    LAUNCHING,

    /**
     * The app has been validated.
     */
    SUCCESS,

    /**
     * Nothing has happened yet.
     */
    EMPTY
  }

  /**
   * Static utility inner class for handling activity on the background thread. This is necessary because
   * the polling behavior must happen in tandem with other misc. behavior.
   *
   */
  static class ValidationActor
  {
    /**
     * The app polling interval.
     */
    private static final long POLL_INTERVAL_MS = 2000;

    /**
     * The max app validation/connection wait time in milliseconds.
     */
    private static final int ERROR_WAIT_TIME = 90 * 1000;

    /**
     * Executor to use for a the background tasks.
     */
    final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Message displayed if there are problems validating.
     */
    final String _errorMessage;
    
    /**
     * URL where user can go for help if there are problems validating.
     */
    final String _url;

    /**
     * The page being acted upon when state changes happen.
     */
    final ValidationPage _page;

    private final WebApi _api;
    private final Organization _org;
    private final String _packageId;

    /**
     * The kit we are validating.
     */
    private final Kit _kit;

    /**
     * Error behavior is a simple timer task behavior.
     *
     */
    class ErrorBehavior implements Callable<Void>
    {
      public Void call()
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // This runs on the Swing thread. A validated page keeps its state and message.
            if (_page._state == State.SUCCESS)
            {
              return;
            }
            _page.setState(State.EMPTY);
            _page.setErrorLabel(_errorMessage, _url);
          }
        });

        return null;
      }
    }


    /**
     * Notifies of successful validation on the Swing thread via a callback.
     *
     */
    class ValidatedTransitionBehavior implements Callable<Void>
    {
      App _app;

      /**
       *
       * @param app The validated app.
       */
      public ValidatedTransitionBehavior(App app)
      {
        _app=app;
      }

      public Void call()
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // This runs on the Swing thread.
            _page.transition(_app);
            // The executor is shut down from the Swing thread after the transition, which drops
            // any pending error timer or poll.
            _executor.shutdown();
          }
        });

        return null;
      }
    }

    /**
     * Behavior that runs when polling begins. Setting state of the page is done in the
     * {@link #PollingBehavior} because you cannot guarantee that the first poll is completed when this
     * method executes.
     */
    private class StartPollingBehavior implements Callable<Void>
    {
      public Void call()
      {
        // All polling state is touched only from the single executor thread, so this check and the
        // assignment below need no lock; a second start while polling is active is a no-op.
        if (_maybePolling == null)
        {
          _maybePolling = _executor.submit(new PollingBehavior());
        }
        
        return null;
      }
    }

    /**
     * Behavior that runs when polling stops.
     */
    private class StopPollingBehavior implements Callable<Void>
    {
      public Void call()
      {
        if (_maybePolling != null)
        {
          // Cancel without interrupting: a poll already running finishes, but the pending
          // reschedule it holds is dropped. Clearing the field lets a later start submit a fresh
          // poll.
          _maybePolling.cancel(false);
          _maybePolling = null;
        }

        return null;
      }
    }

    /**
     * The periodic polling behavior. Ultimately this checks either for matching app or matching kit and
     * changes the state of the page to success.
     *
     */
    class PollingBehavior implements Callable<Void>
    {
      public Void call()
      {
        boolean validatedKit = false;

        try
        {
          final List<App> matchingApps =
            App.getMatchingApps(_packageId, _api.getApps(_org, true));

          // Only the legacy kit is validated by a matching app alone; every other kit also needs
          // its backend identifier listed on one of the matching apps.
          if (matchingApps.size() > 0 && _kit.isSameArtifact(OnboardingConstants.LEGACY_CRASHLYTICS_KIT))
          {
            // For the legacy Crashlytics kit a matching app is enough to validate.
            validatedKit = true;
          }
          else
          {
            DeveloperTools.logD("Crashlytics retrieved these matching apps:" + matchingApps.toString());
            for (App app : matchingApps)
            {
              if (app.getKitBackendIdentifiers().contains(_kit.getBackendIdentifier()))
              {
                validatedKit = true;
                break;
              }
            }
          }

          if (validatedKit)
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                // The first matching app is reported, even when a later app in the list is the one
                // that carried the kit identifier.
                _page.setValidated(matchingApps.get(0));
              }
            });
          }
        }
        catch (IOException e)
        {
          // Only the first IOException is logged with its stack trace; later ones log just the
          // message, so a long outage does not flood the log.
          DeveloperTools.logW("Error getting apps: " + e, (_loggedError ? null : e));
          _loggedError = true;
        }
        catch (AuthenticationException e)
        {
          DeveloperTools.logW("Crashlytics authentication failed.", e);

          // Authentication failed, so send the user back to the login page.
          _page.showLoginPage(_page);

          // Stop polling.
          return null;
        }

        // Keep polling until the kit is validated.
        if (!validatedKit)
        {
          // Each poll schedules the next one, so at most one poll is pending at a time and polls
          // never overlap; with a 2000 ms interval a 90 s error timer allows roughly 45 polls.
          _maybePolling = _executor.schedule(
            this, ValidationActor.POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        else
        {
          // Clearing the future after success lets a later start polling request begin again,
          // although onShow skips it once the state is SUCCESS.
          _maybePolling = null;
          DeveloperTools.logD("validated.");
        }

        return null;
      }
    }

    /**
     * Future for validation/polling task.
     */
    Future<Void> _maybePolling = null;

    /**
     * A boolean to avoid spamming log w/ errors.
     */
    private boolean _loggedError = false;

    /**
     *
     * @param errorMessage Message shown if validation does not succeed in time.
     * @param url Help URL shown with the error message.
     * @param page The page to update.
     * @param api An active WebApi object.
     * @param org Active Crashlytics organization.
     * @param packageId The packageId to validate.
     * @param kit The kit to validate.
     */
    public ValidationActor(String errorMessage, String url, ValidationPage page, WebApi api,
        Organization org, String packageId, Kit kit)
    {
      _errorMessage = errorMessage;
      _url = url;
      _page = page;
      _api = api;
      _org = org;
      _packageId = packageId;
      _kit = kit;
    }

    /**
     * Dispose of this actor.
     */
    public void dispose()
    {
      _executor.shutdown();
    }

    /**
     * Start the error timer.
     */
    public void startErrorTimer()
    {
      // Scheduling on a shut-down executor would throw RejectedExecutionException, so the timer is
      // skipped once the actor is disposed.
      if (!_executor.isShutdown())
      {
        _executor.schedule(new ErrorBehavior(), ValidationActor.ERROR_WAIT_TIME, TimeUnit.MILLISECONDS);
      }
    }

    public void startValidatedTransition(App app)
    {
      // This is submitted with no shutdown check; on a shut-down executor the submit is rejected
      // and throws.
      _executor.submit(new ValidatedTransitionBehavior(app));
    }

    private void startValidationPolling()
    {
      _executor.submit(new StartPollingBehavior());
    }

    private void stopValidationPolling()
    {
      // Guarding against shutdown avoids a rejected submit after the page has been validated or
      // disposed.
      if (!_executor.isShutdown() && !_executor.isTerminated())
      {
        _executor.submit(new StopPollingBehavior());
      }
    }
  }

  protected static final String COULD_NOT_VALIDATE_URL =
    PluginProperties.isFabricEnabled() ? "mailto:support@fabric.io" : "http://support.crashlytics.com";

  private static final ImageIcon IMG_ROCKET = Resources.createIcon("resources/images/image.rocket.png");

  private final ValidationActor _validator;

  /**
   * The organization whose apps are checked.
   */
  private final Organization _org;

  /**
   * The project being validated.
   */
  private final IdeProject _project;

  /**
   * The kit that is being validated.
   */
  private final Kit _kit;

  /**
   * The package id of the project being validated.
   */
  private final String _packageId;

  /**
   * The web API used to look up the organization's apps.
   */
  private final WebApi _api;

  private final AndroidIde<IdeProject> _ide;

  /**
   * This label points to some FAQ about unsuccessful validation after a time period.
   */
  private final LinkLabel _errorLabel;

  /**
   * Instruction label.
   */
  private final JLabel _instructionLabel;

  /**
   * The status label that illuminates.
   */
  private StatusLabel _statusLabel;

  /**
   * A spinner for showing that things are happening.
   */
  private JLabel _spinner = new JLabel();

  /**
   * The current validation state of the page.
   */
  private State _state = State.EMPTY;

  /**
   * The app that has been validated.
   */
  private App _validatedApp;

  public static AppPageProvider buildAppPageProvider(
    final IdeProject project, final Organization org, final Kit kit)
  {
    return new AppPageProvider()
    {
      @Override
      public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler)
      {
        pageHandler.transition(new ValidationPage(currentPage, project, org, kit));
      }
    };
  }

  public ValidationPage(AppPage backPage, IdeProject project, Organization org, Kit kit)
  {
    // Fabric mode adds a Next button, which stays hidden behind a spinner until validation
    // succeeds.
    super(backPage, ID,
        PluginProperties.isFabricEnabled()
          ? EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON)
          : EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));

    setTitleText(TextResource.ValidationPage_title);

    _ide = getCrashlyticsWindow().getIde();
    _project = project;
    _org = org;
    _kit = kit;

    // A failed lookup leaves the package id null, and polling then matches apps against a null id.
    String packageId = null;
    try
    {
      packageId = _project.getId();
    }
    // Log the failure; the page continues without a package id.
    catch (Exception e)
    {
      DeveloperTools.logE("Couldn't get package ID", e);
    }

    _packageId = packageId;
    _api = DeveloperTools.getWebApi();

    if (PluginProperties.isFabricEnabled())
    {
      // Animated spinner; the label observes the image so the animation repaints.
      ImageIcon iconSpinner = Resources.createImageIcon("resources/images/spinner.gif");
      // An animated GIF only repaints when a component observes it, so the spinner label is set as
      // the observer.
      iconSpinner.setImageObserver(_spinner);
      _spinner.setIcon(iconSpinner);
      _spinner.setSize(iconSpinner.getIconWidth(), iconSpinner.getIconHeight());

      // Center the spinner horizontally where the Next button sits.
      _spinner.setLocation(
          getNextButton().getLocation().x
            + ((getNextButton().getWidth() - _spinner.getWidth()) / 2),
          getNextButton().getLocation().y);
      add(_spinner);

      // Initially we have a spinner. Change to Done when we are validated.
      getNextButton().setVisible(false);
      // The button text is set now so that it already reads Done when it is shown after
      // validation.
      getNextButton().setText(TextResource.ValidationPage_doneButton);
    }

    _instructionLabel = new JLabel(
        UiUtils.toHtml(String.format(TextResource.ValidationPage_launchInstructions, kit.getPrettyName()),
            "center"),
        SwingConstants.CENTER);
    _instructionLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    _instructionLabel.setFont(UiConstants.INSTRUCTION_FONT);

    _instructionLabel.setBounds(0,
        PluginProperties.isFabricEnabled() ? 107 : 110,
        getContentWidth(), 60);
    add(_instructionLabel);

    // The rocket
    Point rocketLocation = PluginProperties.isFabricEnabled()
        ? new Point(MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_ROCKET.getIconWidth()),
          14 + MathUtil.middleAlign(518, IMG_ROCKET.getIconHeight()))
        : new Point(15, 180);
    addStaticImage(IMG_ROCKET, rocketLocation);

    if (PluginProperties.isFabricEnabled())
    {
      // Copy on the fabric page
      add(createCopyPanel(rocketLocation.y));
    }
    else
    {
      // Show status on the crashlytics page
      _statusLabel = new StatusLabel();
      add(_statusLabel);
    }

    String couldNotValidateMsg = String.format(TextResource.ValidationPage_appNotValidatedMsg,
        PluginProperties.isFabricEnabled() ? "support@fabric.io" : "support.crashlytics.com");

    _errorLabel = new LinkLabel(
        UiUtils.toHtml(couldNotValidateMsg, "center"),
        null /* No proper url */, SwingConstants.CENTER);
    _errorLabel.setFont(UiConstants.ERROR_FONT);
    _errorLabel.setVisible(false);
    _errorLabel.setBounds(0, PluginProperties.isFabricEnabled() ? 425 : 375, getContentWidth(), 45);
    add(_errorLabel);

    // The status label must already exist here, because setState refreshes it.
    setState(State.EMPTY);

    // We do not want to hide the window when we are waiting for validation.
    Launcher.getLauncher().setHideOnDeactivate(false, 0);

    /*
     * Add the launch listener.
     */
    _ide.addLaunchListener(_launchListener);

    /*
     * Start the error timer once the window is deactivated.
     */
    getCrashlyticsWindow().addWindowListener(_shellListener);

    // Finally it is safe to kick off validation timers
    _validator = new ValidationActor(
      couldNotValidateMsg, COULD_NOT_VALIDATE_URL, this, _api, _org, _packageId, _kit);

    _validator.startValidationPolling();
  }

  /**
   * Create the panel with kit-specific text below the rocket.
   *
   * @param rocketLocation y position of the rocket image
   * @return JPanel
   */
  private JPanel createCopyPanel(int rocketLocation)
  {
    JPanel textPanel = new JPanel();

    // FlowLayout will center each text label
    textPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    // The panel sits 23 px below the bottom of the rocket image.
    textPanel.setBounds(
        UiConstants.APP_PADDING,
        rocketLocation + IMG_ROCKET.getIconHeight() + 23,
        UiConstants.APP_CONTENTS_WIDTH,
        60);
    textPanel.setOpaque(false);

    if (_kit.isSameArtifact(OnboardingConstants.CRASHLYTICS_KIT))
    {
      textPanel.add(createLabel(TextResource.ValidationPage_crashlyticsMsg1));
      textPanel.add(createLabel(TextResource.ValidationPage_crashlyticsMsg2));
    }
    else if (_kit.isSameArtifact(OnboardingConstants.TWITTER_KIT))
    {
      textPanel.add(createLabel(TextResource.ValidationPage_twitterMsg1));
      textPanel.add(createLabel(TextResource.ValidationPage_twitterMsg2));
      textPanel.add(createLinkLabel(TextResource.ValidationPage_twitterLink,
          "https://dev.twitter.com/twitter-kit"));
    }
    else if (_kit.isSameArtifact(OnboardingConstants.MOPUB_KIT))
    {
      textPanel.add(createLinkLabel(TextResource.ValidationPage_mopubLink,
          "https://fabric.io/dashboard"));
      textPanel.add(createLabel(TextResource.ValidationPage_mopubMsg1));
      textPanel.add(createLabel(TextResource.ValidationPage_mopubMsg2));
    }
    return textPanel;
  }

  /**
   * Create a consistently styled text label.
   */
  private static JLabel createLabel(String text)
  {
    JLabel label = new JLabel(text);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setFont(UiConstants.INSTRUCTION_FONT);
    label.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    return label;
  }

  /**
   * Create a consistently styled link label.
   */
  private static LinkLabel createLinkLabel(String text, String url)
  {
    LinkLabel label = new LinkLabel(text, url);
    label.setNormalColor(UiConstants.TWITTER_COLOR_DARK);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setFont(UiConstants.INSTRUCTION_FONT);
    return label;
  }

  /**
   * Stop polling while the page is hidden.
   */
  protected void onHide()
  {
    super.onHide();

    _validator.stopValidationPolling();
  }

  /**
   * Resume polling when shown, unless already validated.
   */
  protected void onShow()
  {
    super.onShow();

    // Once validated, polling is not resumed; in Fabric mode the actor is also disposed by then.
    if (_state != State.SUCCESS)
    {
      _validator.startValidationPolling();
    }
  }

  public void onClickNext()
  {
    // This is only reachable after validation in Fabric mode, where _validatedApp is set before
    // Next is shown.
    transition(_validatedApp);
  }

  /**
   * Set the error label.
   *
   * @param text If this is null, the label is hidden.
   */
  final void setErrorLabel(final String text, String url)
  {
    if (text == null)
    {
      _errorLabel.setVisible(false);
      // Only the null path disables the label; showing text again does not re-enable it.
      _errorLabel.setEnabled(false);
    }
    else
    {
      _errorLabel.setText(UiUtils.toHtml(text, "center"));
      _errorLabel.setUrl(url);
      _errorLabel.setVisible(true);
    }
  }


  /**
   * When the window is deactivated in the EMPTY state, switch to WAITING and start the error timer.
   *
   */
  private final WindowListener _shellListener = new WindowAdapter()
  {
    public void windowDeactivated(WindowEvent e)
    {
      // Only the first deactivation in the EMPTY state starts the timer; later deactivations in
      // WAITING do nothing, so the error fires at most once per page.
      if (_state == State.EMPTY)
      {
        setState(State.WAITING);

        _validator.startErrorTimer();
      }
    }
  };

  /**
   * Set the state. This method of course is executed on the Swing thread.
   *
   * @param state The state to set the page to.
   */
  final void setState(State state)
  {
    _state = state;

    // If we are Fabric, we have no updating label
    if (_statusLabel != null)
    {
      _statusLabel.updateState();
    }
  }

  /**
   * After the website has notified the app is validated, this is the method to initiate the app
   * success.
   *
   * @param app The app object that has been validated.
   */
  final void setValidated(App app)
  {
    if (PluginProperties.isFabricEnabled())
    {
      DeveloperTools.logD("Validated app: " + app.getBundleIdForDisplay());

      // There is an initial spinner. Next button initially invisible.
      setState(State.SUCCESS);
      // An empty string, not null, keeps the error label visible with blank text instead of hiding
      // it.
      setErrorLabel("", null);
      _validatedApp = app;

      // Turn off the spinner and show the Next button
      _spinner.setVisible(false);

      // Don't allow Back button from validated state.
      setBackEnabled(false);
      setNextEnabled(true);
      getNextButton().setVisible(true);

      // Turn off polling from web.
      _validator.stopValidationPolling();
      // Disposing right after stopping means the stop task may still run before shutdown
      // completes, and the pending error timer is dropped as well.
      _validator.dispose();
    }
    else
    {
      // In the non-Fabric path, a validation that arrives while the page is hidden is ignored, and
      // no reschedule happens because the poll treated it as a success.
      if (isVisible())
      {
        DeveloperTools.logD("Validated app: " + app.getBundleIdForDisplay());

        // Change the state.
        setState(State.SUCCESS);

        // Back is disabled at this point.
        setBackEnabled(false);

        // Show the validated message.
        setErrorLabel(TextResource.ValidationPage_appValidatedMsg, null);

        _validator.startValidatedTransition(app);
      }
    }
  }

  private final ProjectLaunchListener _launchListener = new ProjectLaunchListener()
  {
    public void launchEventOccurred(ProjectLaunchEvent event)
    {
      DeveloperTools.logW("Launch events not implemented.", null);
    }
  };

  /**
   * Status image that blinks while validation is pending.
   *
   */
  private class StatusLabel extends JLabel
  {
    /**
     * Images for each state, and the one currently displayed.
     */
    private final BufferedImage _empty, _launching, _waiting, _success;
    private Image _current;

    private BlinkThread _blinkThread;

    /**
     * Boolean that toggles which image we're showing when we are blinking. True shows an empty label.
     */
    private boolean _blinkBit = false;

    /**
     * Rectangle dimensions.
     */
    private final int _x, _y, _width, _height;

    public StatusLabel()
    {
      // Load all of the images for the various states.
      _launching = Resources.createImage("resources/images/image.validate.launching.png");
      _success = Resources.createImage("resources/images/image.validate.success.png");
      _waiting = Resources.createImage("resources/images/image.validate.waiting.png");
      _empty = Resources.createImage("resources/images/image.validate.empty.png");
      _current = _empty;

      // Only the x position is taken from this centre; the y position is fixed at 420.
      Point center = new Point(getContentWidth() / 2, ValidationPage.this.getHeight() / 2);
      _x = center.x - _empty.getWidth() / 2;
      _y = 420;
      _width = _empty.getWidth();
      _height = _empty.getHeight();

      setBounds(_x, _y, _width, _height);

      setIcon(new ImageIcon(_empty));

      ValidationPage.this.add(this);
    }

    private synchronized void setBlinking(boolean blinking)
    {
      if (blinking)
      {
        // Start a thread unless one is already running.
        if (_blinkThread == null)
        {
          // Starting with the bit set means the first toggle, after 500 ms, shows the current
          // state image.
          _blinkBit = true;
          _blinkThread = new BlinkThread();
          _blinkThread.start();
        }
      }
      else
      {
        if (_blinkThread != null)
        {
          // The thread clears _blinkThread itself when it exits, so a start request before that
          // can see a non-null reference and skip starting a new thread.
          _blinkThread.interrupt();
        }
      }
    }

    private Image imageForState(State state)
    {
      switch (state)
      {
        case EMPTY:
        {
          return _empty;
        }
        case WAITING:
        {
          return _waiting;
        }
        case LAUNCHING:
        {
          return _launching;
        }
        case SUCCESS:
        {
          return _success;
        }
      }

      // Reaching this line means a new State constant was added without an image.
      throw new RuntimeException("Unexpected state: " + state);
    }

    private boolean blinkForState(State state)
    {
      // Only EMPTY stays steady; every other state, including SUCCESS, blinks.
      return (state == State.WAITING || state == State.LAUNCHING || state == State.SUCCESS ? true : false);
    }

    /**
     * Updates the current state based on the current validation state of the page ie the outer class.
     * This has the side effect of changing the blinking property.
     */
    public void updateState()
    {
      _current = imageForState(_state);
      setBlinking(blinkForState(_state));
    }

    private class BlinkThread extends Thread
    {
      public void run()
      {
        while (!Thread.currentThread().isInterrupted())
        {
          try
          {
            Thread.sleep(500);
          }
          catch (InterruptedException e)
          {
            Thread.currentThread().interrupt();
            break;
          }

          // Blink logic happens here.
          _blinkBit = !_blinkBit;

          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              StatusLabel.this.setIcon(
                  new ImageIcon(_blinkBit ? StatusLabel.this._empty : StatusLabel.this._current));
            }
          });
        }

        // This runs on the blink thread, outside the synchronized setBlinking.
        _blinkThread = null;
      }
    }
  }

  /**
   * Stop the validator and remove the listeners so they are not invoked after the page is gone.
   *
   * @see com.crashlytics.tools.ide.app.AppPage#dispose()
   */
  @Override
  protected void dispose()
  {
    // Shutting down the executor cancels nothing already running, but no further tasks are
    // scheduled after it.
    _validator.dispose();

    _ide.removeLaunchListener(_launchListener);

    Launcher launcher = Launcher.getLauncher();
    // The launcher is null-checked here, though the constructor used it without a check.
    if (launcher != null)
    {
      launcher.setHideOnDeactivate(true, 0);
    }

    getCrashlyticsWindow().removeWindowListener(_shellListener);
  }

  @Override
  public boolean isInterruptable()
  {
    // Returning false marks this page as not interruptable.
    return false;
  }

  protected void transition(App app)
  {
    getCrashlyticsWindow().getController().getPluginLandingPage(
        getTransitionHandler(), Optional.of(_project), Optional.of(app));
  }
}
