/*
 * Creates a kit account away from the Swing event thread. doInBackground asks KitAccountApi to
 * create an account for the kit, user and organization. done, which Swing runs on the event
 * dispatch thread, passes the result or the failure to the handler. The caller builds the worker
 * and calls execute once.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.Organization;
import com.crashlytics.api.User;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FetchKitAccountToken extends SwingWorker<Optional<KitAccount>, Void> {

  private final KitAccountFetchedHandler _callback;
  private final Organization _organization;
  private final Kit _kit;
  private final KitAccountApi _api;
  private final User _user;

  public FetchKitAccountToken(User user,
      Organization organization,
      Kit kit,
      KitAccountApi api,
      KitAccountFetchedHandler callback) {
    _user = user;
    _organization = organization;
    _kit = kit;
    _api = api;
    _callback = callback;
  }

  @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
  @Override
  protected void done() {
    try {
      // done runs only after doInBackground has finished, so get returns without waiting. An
      // exception thrown by createKitAccount comes wrapped in ExecutionException, and the handler
      // receives its cause.
      _callback.accountFetched(get());
    } catch (InterruptedException e) {
      _callback.accountFetchFailed(e);
    } catch (ExecutionException e) {
      _callback.accountFetchFailed(e.getCause());
    }
  }

  @Override
  protected Optional<KitAccount> doInBackground() throws AuthenticationException {
    return _api.createKitAccount(_kit, _user, _organization);
  }

  /**
   * accountFetched can receive absent, which setupAccountAutomatically treats as an account that
   * already exists.
   */
  public interface KitAccountFetchedHandler {
    void accountFetched(Optional<KitAccount> kitAccount);

    void accountFetchFailed(Throwable exception);
  }
}
