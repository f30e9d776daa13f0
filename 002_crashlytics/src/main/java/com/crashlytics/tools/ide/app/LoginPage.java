/*
 * Login screen that collects an email and password, authenticates asynchronously through the
 * WebApi, and then moves on or shows an error. The form listener enables the power button only
 * while both fields hold text. Submitting strips any "+kit" suffix from the email, enables that
 * third-party kit and disables the button until a result arrives. Every result reaches
 * setLoginComplete on the event thread, which restores the button icon, resets the form, and
 * either fades the error out or shakes the page with an invalid-login or network message.
 * Positions and texts differ depending on whether Fabric is enabled.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.AlphaJLabel;
import com.crashlytics.swing.ForgotPasswordLabel;
import com.crashlytics.swing.LoginForm;
import com.crashlytics.swing.SignUpLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.util.MathUtil;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LoginPage extends AppPage {

  protected static final Font ERROR_MESSAGE_FONT = UiConstants.LOGIN_ERROR_FONT;
  public static final String ID = "Login";

  private static final int LOGIN_FORM_PADDING_ABOVE = 23;
  private static final int MARGIN_LEFT = PluginProperties.isFabricEnabled() ? 36 : 20;
  /**
   * The bottom of the power-on words image plus 23, less 11, puts the form 12 pixels below that
   * image.
   */
  private static final int LOGIN_FORM_Y = PowerOnPage.POWER_ON_WORDS_POSITION.y
          + PowerOnPage.IMG_POWER_ON_WORDS.getIconHeight() + LOGIN_FORM_PADDING_ABOVE - 11;
  private static final int LOGIN_FORM_PADDING_BELOW = 11;
  /**
   * In Fabric mode the sign-up row sits below the 88-pixel form plus 11 pixels; otherwise it sits
   * at a fixed 411.
   */
  private static final int SIGN_UP_Y = PluginProperties.isFabricEnabled() ? LOGIN_FORM_Y + 88
          + LOGIN_FORM_PADDING_BELOW : 411;
  private static final int POWER_BUTTON_PADDING_BELOW = 40;

  private final LoginForm _loginForm;
  private final AppPageProvider _nextPageProvider;
  private final AlphaJLabel _errorMessageLabel;
  private final JButton _power;
  private final AndroidIde<IdeProject> _ide;

  private enum LoginResult {
    Success, InvalidLogin, NetworkProblem
  };

  private final WebApi.ApiCallback _apiCallback = new WebApi.ApiCallbackAdapter()
  {
    @Override
    public void onAuthenticated(WebApi api, final User user)
    {
      // Switches to the event thread before touching the labels and starting a page transition.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          DeveloperTools.logD("Authentication complete: " + user);

          // A null user counts as rejected credentials; only an exception is reported as a network
          // problem.
          if (user == null)
          {
            setLoginComplete(LoginResult.InvalidLogin);
          } else {
            setLoginComplete(LoginResult.Success);
            _ide.checkForUpdatesImmediately();

            // A Fabric account used while Fabric is not enabled goes to the migration page; any
            // other successful login asks the next-page provider for a reversed flip.
            if (user.isFabricAccount() && !PluginProperties.isFabricEnabled()) {
              FabricMigrationPage.transitionToThisPage(LoginPage.this);
            } else {
              _nextPageProvider.requestTransition(getCrashlyticsWindow(), LoginPage.this, getTransitionHandler(PageAnimator.Type.FLIP, PageAnimator.Direction.REVERSED));
            }
          }
        }
      });
    }

    @Override
    public void onAuthenticateException(WebApi api, Exception e)
    {
      DeveloperTools.logE("Error authenticating", e);
      // No event-thread hop is needed here because setLoginComplete queues its own work.
      setLoginComplete(LoginResult.NetworkProblem);
    }
  };

  public LoginPage(AppWindow shell,
                   AppPageProvider nextPageProvider,
                   final Optional<String> initialError)
  {
    super(shell, ID, EnumSet.noneOf(PageConfig.class));

    _ide = shell.getIde();
    _nextPageProvider = nextPageProvider;

    setShowBackgroundPattern(PluginProperties.isFabricEnabled());

    addStaticImage(PowerOnPage.IMG_RIBBON, PowerOnPage.RIBBON_POSITION);
    addStaticImage(PowerOnPage.IMG_LOGO, PowerOnPage.LOGO_POSITION);

    if (PluginProperties.isFabricEnabled()) {
      addStaticImage(PowerOnPage.IMG_POWER_ON_WORDS, PowerOnPage.POWER_ON_WORDS_POSITION);
    }

    // The label is sized and centred once, from the network-problem text it starts with; later
    // setText calls do not rerun that sizing.
    _errorMessageLabel =
        new AlphaJLabel(TextResource.LoginPage_networkProblem,
            SwingConstants.CENTER, !getCrashlyticsWindow().isTransparent());
    _errorMessageLabel.setForeground(UiConstants.COLOR_ACCENT_NORMAL);
    _errorMessageLabel.setFont(ERROR_MESSAGE_FONT);
    _errorMessageLabel.setSize(_errorMessageLabel.getPreferredSize());

    _errorMessageLabel.setLocation(this.getContentWidth() / 2 - (_errorMessageLabel.getWidth()
        / 2), PluginProperties.isFabricEnabled() ? 280 : 305);
    add(_errorMessageLabel);

    String emailFieldHint = PluginProperties.isFabricEnabled()
    ? TextResource.LoginPage_email : TextResource.LoginPage_emailLegacy;
    String passwordFieldHint = PluginProperties.isFabricEnabled()
    ? TextResource.LoginPage_password : TextResource.LoginPage_passwordLegacy;
    // For example, the form spans APP_WIDTH - 72 in Fabric mode (margin 36) and APP_WIDTH - 40
    // otherwise.
    int formWidth = UiConstants.APP_WIDTH - 2 * MARGIN_LEFT;
    _loginForm = new LoginForm(new LoginForm.LoginFormListener()
            {
              // Any edit hides a visible error, and the power button is enabled only while both
              // fields hold text.
              public void notifyFormUpdated(boolean textInBothFields)
              {
                _errorMessageLabel.fadeOut();
                _power.setEnabled(textInBothFields);
              }

              public void onFormCompleted(String email, String password)
              {
                onLoginEntered(email, password);
              }

            }, emailFieldHint, passwordFieldHint, formWidth);

    _loginForm.setBounds(MARGIN_LEFT,
        PluginProperties.isFabricEnabled() ? LOGIN_FORM_Y : 322, formWidth,
        88);
    _loginForm.setPreferredSize(new Dimension(_loginForm.getBounds().width, 88));
    add(_loginForm);

    SignUpLabel signupImg = new SignUpLabel();
    Rectangle plusBounds = new Rectangle(MARGIN_LEFT, SIGN_UP_Y, 71, 20);
    signupImg.setBounds(plusBounds);

    add(signupImg);

    ForgotPasswordLabel forgotPw = new ForgotPasswordLabel();
    // Right-aligned to mirror the sign-up label: x is APP_WIDTH - 100 - MARGIN_LEFT, with the same
    // y and height.
    forgotPw.setBounds(UiConstants.APP_WIDTH - 100 - MARGIN_LEFT,
        plusBounds.getBounds().y, 100, plusBounds.getBounds().height);
    add(forgotPw);

    _power = new PowerOnPage.PowerOnButton();
    // Horizontally centred, with its bottom 40 pixels above the bottom of the app area.
    _power.setLocation(
        MathUtil.middleAlign(UiConstants.APP_WIDTH,
            PowerOnPage.IMG_POWER_ACTIVE.getIconWidth()),
        UiConstants.APP_HEIGHT
            - PowerOnPage.IMG_POWER_ACTIVE.getIconHeight()
            - POWER_BUTTON_PADDING_BELOW);
    _power.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent arg0)
          {
            pressPower();
          }
        });
    _power.setEnabled(false);

    add(_power);

    if(initialError.isPresent())
    {
      // Queued so the shake and fade run after construction, showing the caller's message in place
      // of the default text.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          _errorMessageLabel.setText(initialError.get());
          showPage(null, PageAnimator.Type.SHAKE, PageAnimator.Direction.NORMAL);
          _errorMessageLabel.fadeIn(PageAnimator.getDefaultTotalPageAnimationTime());
        }
      });

    }
  }

  @Override
  public boolean isInterruptable()
  {
    return false;
  }

  /**
   * Only submits the form; authentication begins in onLoginEntered, which is reached through the
   * listener's onFormCompleted.
   */
  private void pressPower()
  {
    _loginForm.submitForm();
  }

  /**
   * Called after the login form is submitted, and triggers a login. Hands the returned
   * value to setLoginComplete.
   */
  private void onLoginEntered(String email, String password)
  {
    // Runs before authenticating, so the kit is enabled and the kit cache cleared before the
    // server responds.
    email = stripTokenAndEnableThirdPartyKit(email);
    _power.requestFocusInWindow();
    // The button is disabled during the request but keeps the active image; setLoginComplete
    // restores the normal one.
    _power.setDisabledIcon(PowerOnPage.IMG_POWER_ACTIVE);

    _power.setEnabled(false);
    _errorMessageLabel.fadeOut();

    DeveloperTools.getWebApi().asyncAuthenticate(email, password, _apiCallback);
  }

  /**
   * If the email string contains an "+" character after the provider, assumes it's a token and
   * strips out everything in the string after that character, before attempting to authenticate.
   *
   * @return the email without the token, if it exists.
   */
  private String stripTokenAndEnableThirdPartyKit(String email)
  {
    int domainIndex = email.indexOf('@');
    int thirdPartyKitIndex = email.lastIndexOf('+');
    if (thirdPartyKitIndex <= domainIndex)
    {
      return email;
    }

    String thirdPartyKit = email.substring(thirdPartyKitIndex + 1);

    OnboardingConstants.enableThirdPartyKit(thirdPartyKit);
    // Cleared so a later kit lookup does not reuse a list built before this kit was enabled.
    _ide.getKitProvider().clearAvailableKitsCache();
    return email.substring(0, thirdPartyKitIndex);
  }

  /**
   * Called after the login completes, and either clears the error message or resets this
   * page with an error, depending on whether the login succeeded or not.
   */
  private void setLoginComplete(final LoginResult result)
  {
    // Queued on the event thread because onAuthenticateException calls this directly from
    // whichever thread the API reports errors on.
    SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            _power.setDisabledIcon(PowerOnPage.IMG_POWER_NORMAL);
            _loginForm.notifyFormHandled();

            if(LoginResult.Success.equals(result))
            {
              // login succeeded
              _errorMessageLabel.fadeOut();
            }
            else
            {
              if(LoginResult.InvalidLogin.equals(result))
              {
                _errorMessageLabel.setText(TextResource.LoginPage_invalid);
              }
              else if(LoginResult.NetworkProblem.equals(result))
              {
                _errorMessageLabel.setText(TextResource.LoginPage_networkProblem);
              }
              // A failed login shakes the page and fades the chosen error message in over the
              // default animation time.
              showPage(null, PageAnimator.Type.SHAKE, PageAnimator.Direction.NORMAL);
              _errorMessageLabel.fadeIn(PageAnimator.getDefaultTotalPageAnimationTime());
            }
          }
        });
  }
}
