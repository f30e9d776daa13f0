package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesListener;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * A Launcher class for showing/hiding/deleting the app shell
 */
public class Launcher implements ReleaseNotesListener
{
  /**
   * Process-wide instance; null until createDefaultLauncher runs and again after uninstall.
   */
  private static Launcher defaultLauncher = null;

  private final LaunchWidget _widget;
  private final AndroidIde _ide;
  private AppWindow _appWindow;

  private class RequestUninstall implements Callable<Boolean>
  {
    public Boolean call()
    {
      // Returning false vetoes the uninstall while a non-interruptible page is open, for example
      // login.
      if (_appWindow != null && !_appWindow.isInterruptable())
      {
        return false;
      } else
      {
        // The migration page is hidden before the widget is disabled so it is not left showing.
        if ((_appWindow != null) && (_appWindow.getCurrentPage() != null)
                && "FabricMigrationPage".equals(_appWindow.getCurrentPage().getId()))
        {
          DeveloperTools.logD("Migration Page loaded, requesting a hide.");
          hideShell();
        }
        _widget.setEnabled(false);
        return true;
      }
    }
  }

  /**
   * A callback notified with a window that has been loaded.
   */
  public interface ParentWindowCallback
  {
    /**
     * @param owner a {@link Window} which may be a more legitimate parent than the invoking frame.
     */
    public void onWindowLoaded(Window owner);
  }

  private boolean _hideOnDeactivate = true;

  public static Launcher getLauncher()
  {
    return defaultLauncher;
  }

  public static Launcher createDefaultLauncher(AndroidIde ide, LaunchWidget widget,
          AppWindow appWindow)
  {
    defaultLauncher = new Launcher(ide, widget, appWindow);
    return defaultLauncher;
  }

  protected static void setDefaultLauncher(Launcher launcher)
  {
    defaultLauncher = launcher;
  }

  protected Launcher(AndroidIde ide, LaunchWidget widget, AppWindow appWindow)
  {
    this._widget = widget;
    _ide = ide;
    _ide.getReleaseNotesManager().addReleaseNotesListener(this);
    _appWindow = appWindow;
    // The focus listener is removed again in killShell.
    _appWindow.addWindowFocusListener(_focusListener);
  }

  public boolean isShellVisible()
  {
    if (_appWindow != null && _appWindow.getDialog().isVisible())
    {
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Complete the uninstall process.
   * <p>
   * Notifies the widget and destroys the shell.
   * </p>
   */
  public void uninstall()
  {
    // This is cleared at once so getLauncher returns null before the deferred teardown has run.
    defaultLauncher = null;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _widget.onWindowUninstalled(_appWindow);
        killShell();
      }
    });
  }

  /**
   * Called when the shell loses focus and the launcher window should be hidden.
   */
  protected void shellLostFocus()
  {
    // Deferred to the event thread, so a setHideOnDeactivate(false) issued in the same event can
    // still stop the hide.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (_hideOnDeactivate && isShellVisible())
        {
          hideShell();
        }
      }
    });
  }

  private final WindowFocusListener _focusListener = new WindowFocusListener()
  {
    public void windowLostFocus(WindowEvent e)
    {
      shellLostFocus();
    }

    public void windowGainedFocus(WindowEvent e)
    {
      // no-op
    }
  };

  public boolean getHideOnDeactivate()
  {
    return _hideOnDeactivate;
  }

  /**
   * Update the hide-on-deactivate property of this launcher.
   * 
   * @param hide true if the launcher should close when it loses focus, false otherwise
   * @param delay number of milliseconds to wait before updating {@link #_hideOnDeactivate}
   */
  public void setHideOnDeactivate(final boolean hide, final long delay)
  {
    // A delay of zero or less updates the flag at once on the calling thread.
    if (delay <= 0)
    {
      _hideOnDeactivate = hide;
      return;
    }

    // Asynchronous delayed update.
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          Thread.sleep(delay);
        }
        catch (InterruptedException ignore)
        {
          // ignored; the value is updated anyway
        }
        // Set even after an interrupt, so the change is never lost, only possibly sooner.
        _hideOnDeactivate = hide;
      }
    }, "Crashlytics Launcher Hider").start();
  }

  /**
   * Asynchronously show (or re-show) the shell.
   * 
   * @param parentFrame the parent window of the shell.
   */
  public void asyncShowShell(final Window parentFrame)
  {
    asyncShowShell(parentFrame, Optional.<Kit> absent());
  }

  /**
   * Shows the shell on the event dispatch thread; may be called from any thread.
   */
  private void asyncShowShell(final Window parentFrame, final Optional<Kit> kit)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        showShell(parentFrame, kit);
      }
    });
  }

  /**
   * Asynchronously hides the shell.
   */
  public void asyncHideShell()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        hideShell();
      }
    });
  }

  /**
   * Must run on the event thread. The kit argument is not used here, so installKit only shows the
   * shell.
   */
  private void showShell(Window parentFrame, Optional<Kit> kit)
  {
    // The dialog is shown before the anchor is read and applied, then the widget is told.
    _appWindow.showDialogWithParent(parentFrame);

    Point anchor = _widget.getAnchorLocation();
    _appWindow.setShellAnchorLocation(anchor);

    _widget.onWindowShown(_appWindow);
  }

  /**
   * Asynchronously opens the app window.
   * 
   * @param parentWindow the "parent" AWT {@link Window}
   * @param k the kit to be launched
   */
  public void installKit(final Window parentWindow, final Kit k)
  {
    asyncShowShell(parentWindow, Optional.of(k));
  }

  /**
   * Explicitly shows or hides the dialog.
   */
  public void setWindowState(final Window parentFrame, final boolean shouldHide)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Calls that match the current visibility do nothing, so repeated requests are harmless.
        if (isShellVisible() && shouldHide)
        {
          hideShell();
        } else if (!isShellVisible() && !shouldHide)
        {
          showShell(parentFrame, Optional.<Kit> absent());
        }
      }
    });
  }

  /**
   * Destroy the shell.
   * 
   * Does not affect the widget.
   */
  public synchronized void killShell()
  {
    // Reset so that a later shell starts hiding on focus loss again.
    _hideOnDeactivate = true;
    if (_appWindow != null)
    {
      // The hide runs first so the widget gets onWindowHidden before the window is disposed.
      hideShell();
      _appWindow.removeWindowFocusListener(_focusListener);
      _appWindow.dispose();
      // Once this is null, hideShell, isShellVisible and RequestUninstall treat the shell as gone.
      _appWindow = null;
    }
  }

  /**
   * Hide the shell.
   */
  private void hideShell()
  {
    if (_appWindow == null)
    {
      // assume already destroyed
      return;
    }

    // onWindowHidden fires only on a real visible-to-hidden change.
    if (isShellVisible())
    {
      _appWindow.hide();

      _widget.onWindowHidden(_appWindow);
    }
  }

  /**
   * Returns the current app window being controlled by this launcher
   * 
   * @return the current app window
   */
  public AppWindow getAppWindow()
  {
    return _appWindow;
  }

  /**
   * Requests the uninstall flow to start. Immediately disables the launch view, pending user
   * confirmation.
   */
  public boolean requestUninstall()
  {
    // The RequestUninstall check is run through ForegroundWorker and its verdict returned to the
    // caller.
    ForegroundWorker uninstallWorker = new ForegroundWorker(new RequestUninstall());
    return uninstallWorker.execute();
  }

  /**
   * Cancels an uninstall request. Re-enables launch view functionality.
   */
  public void cancelUninstall()
  {
    _widget.setEnabled(true);
  }

  public LaunchWidget getLaunchWidget()
  {
    return _widget;
  }

  @Override
  public void releaseNotesUpdated(StageableReleaseNotes notes)
  {
    getLaunchWidget().setUseNewReleaseNotesAvailableIcon(true);
  }

  @Override
  public void releaseNotesCleared(StageableReleaseNotes notes)
  {
    getLaunchWidget().setUseNewReleaseNotesAvailableIcon(false);
  }
}
