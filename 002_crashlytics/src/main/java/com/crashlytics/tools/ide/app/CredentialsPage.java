/*
 * Collects a username and password in a login form and, once the form completes, wraps them in an
 * authenticated repository that a caller-supplied provider turns into the next page. The Next
 * button is enabled only while the form reports text in both fields. Clicking Next submits the
 * form. Its completion callback disables Next, slides to the provider's page, disposes this page
 * and then tells the form it was handled.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.LoginForm;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Repository;

import java.awt.Dimension;
import java.util.EnumSet;

public class CredentialsPage extends AppPage.BackButtonAppPage {
  public static final String ID = "Credentials";

  /**
   * Lets the caller decide which page follows, given the window, this page and the authenticated
   * repository.
   */
  public interface NextPageProvider {
    AppPage getPage(AppWindow crashlyticsWindow, AppPage credentialsPage, Repository repository);
  }

  private final NextPageProvider _nextPageProvider;
  private final LoginForm _form;

  public CredentialsPage(AppPage backPage, NextPageProvider nextPageProvider) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));

    _nextPageProvider = nextPageProvider;
    // Starts disabled because no field has text yet; the form listener enables it later.
    setNextEnabled(false);

    setTitleText("Configure your\n Kit Repository\n Credentials.");

    _form = new LoginForm(new LoginForm.LoginFormListener() {
      @Override public void notifyFormUpdated(boolean textInBothFields) {
        getNextButton().setEnabled(textInBothFields);
      }

      @Override public void onFormCompleted(String username, String password) {
        // Disabled before switching pages so a second click cannot submit again while the page
        // changes.
        getNextButton().setEnabled(false);
        onCredentialsEntered(username, password);
        _form.notifyFormHandled();
      }
    },
        "Username",
        "Password", 280);
    add(_form);
    _form.setBounds(20, 322, 280, 84);
    _form.setPreferredSize(new Dimension(280, 84));
  }

  private void onCredentialsEntered(String username, String password) {
    // The repository is built from the entered credentials at a fixed address, so only username
    // and password vary.
    AppPage nextPage = _nextPageProvider.getPage(
        getCrashlyticsWindow(),
        this,
        Repository.createAuthenticatedRepository(
            "https://android-sdk.crashlytics.com/twittersdk/repo",
            username,
            password));
    showPage(nextPage, PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
    dispose();
  }

  @Override public boolean isInterruptable() {
    return false;
  }

  /**
   * Next goes through the form rather than calling onCredentialsEntered directly, so both paths
   * share onFormCompleted.
   */
  @Override public void onClickNext() {
    _form.submitForm();
  }
}
