/*
 * Connects the Eclipse toolbar crashbar button to the Swing app window. Mouse clicks ask the
 * Launcher to show or hide the window, and the launcher's show, hide and uninstall callbacks,
 * together with the release-notes flag, decide which of five icons and which Show, Hide or Waiting
 * tooltip the button displays. Flags are changed on the calling thread and read inside runnables
 * posted to the SWT display. Icon and tooltip changes are queued with asyncExec, while
 * getAnchorLocation waits with syncExec.
 */
package com.crashlytics.tools.eclipse.app;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.eclipse.workbench.CrashbarClient;
import com.crashlytics.tools.eclipse.workbench.CrashbarControl;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.LaunchWidget;
import com.crashlytics.tools.ide.app.Launcher;

import java.awt.Point;
import java.awt.Window;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class EclipseCrashbarClient implements LaunchWidget, CrashbarClient {
  /**
   * Built when the class is first loaded, which requires CrashlyticsAppPlugin.getDefault to be set
   * already; each image is null if its resource cannot be found.
   */
  private static final Image ICON_CRASHLYTICS_16 = CrashlyticsAppPlugin.getDefault().createSwtImage("resources/icons/icon-16.png");
  private static final Image ICON_CRASHLYTICS_HIGHLIGHT_16 = CrashlyticsAppPlugin.getDefault().createSwtImage("resources/icons/icon-highlight-16.png");
  private static final Image ICON_CRASHLYTICS_UPDATED_16 = CrashlyticsAppPlugin.getDefault().createSwtImage("resources/icons/icon-updated-16.png");
  private static final Image ICON_CRASHLYTICS_UPDATED_HIGHLIGHT_16 =
      CrashlyticsAppPlugin.getDefault().createSwtImage("resources/icons/icon-updated-highlight-16.png");
  private static final Image ICON_CRASHLYTICS_DISABLED_16 = CrashlyticsAppPlugin.getDefault().createSwtImage("resources/icons/icon-disabled-16.png");

  private final CrashbarControl _control;
  private boolean mHighlighted = false;
  private boolean mUpdated = false;
  /**
   * Set only inside runnables on the UI thread, and read there by the mouse handler to report
   * whether the button currently offers Hide.
   */
  private boolean mIsHideButton = false;
  private Window _appWindowParent;

  /**
   * @param control where to toggle the app window visibility.
   * @param appWindowParent  The parent for the app window.
   */
  public EclipseCrashbarClient(CrashbarControl control, Window appWindowParent) {
    this._control = control;
    _control.addMouseListener(_mouseListener);
    _appWindowParent = appWindowParent;
    // Queues the normal or updated icon and the Show tooltip as the initial state.
    setEnabled(true);
  }

  @Override
  public void onWindowShown(AppWindow window) {
    // Set at once rather than in the runnable, so that a call to
    // setUseNewReleaseNotesAvailableIcon made before the runnable runs still picks a highlighted
    // icon.
    mHighlighted = true;
    _control.getControl().getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        _control.setIcon(mUpdated ? ICON_CRASHLYTICS_UPDATED_HIGHLIGHT_16 : ICON_CRASHLYTICS_HIGHLIGHT_16);
        _control.setToolTipText("Hide " + DeveloperTools.getPluginName());
        mIsHideButton = true;
      }
    });
  }

  @Override
  public void onWindowHidden(AppWindow window) {
    mHighlighted = false;
    Control control = _control.getControl();
    if (control != null && !control.isDisposed()) {
      control.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          _control.setIcon(mUpdated ? ICON_CRASHLYTICS_UPDATED_16 : ICON_CRASHLYTICS_16);
          _control.setToolTipText("Show " + DeveloperTools.getPluginName());
          mIsHideButton = false;
        }
      });
    }
  }

  @Override
  public void onWindowUninstalled(AppWindow window) {
    // The disposed check avoids posting work for a dead widget; once the listener is removed,
    // clicks no longer toggle the window, and setEnabled(false) switches to the disabled icon with
    // the Waiting tooltip.
    Control control = _control.getControl();
    if (control != null && !control.isDisposed()) {
      control.getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          _control.removeMouseListener(_mouseListener);
        }
      });
    }
    setEnabled(false);
  }


  @Override
  public Point getAnchorLocation() {
    // Blocks the caller until the UI thread has computed the bottom-centre of the button in
    // display coordinates. For example, bounds of x=40, y=2, w=24, h=22 give the toolbar point
    // (52, 24), which toDisplay then converts to screen coordinates.
    final Point anchor = new Point(0, 0);
    _control.getControl().getDisplay().syncExec(new Runnable() {
      @Override
      public void run() {
        Rectangle itemBounds = _control.getControl().getBounds();
        Composite toolBar = _control.getControl().getParent();
        org.eclipse.swt.graphics.Point pt = toolBar.toDisplay(itemBounds.x + itemBounds.width / 2,
            itemBounds.y + itemBounds.height);
        anchor.x = pt.x;
        anchor.y = pt.y;
      }
    });
    return anchor;
  }

  @Override
  public void setEnabled(final boolean enabled) {
    // Does nothing once the widget is disposed. Enabling shows the normal or updated icon based on
    // mUpdated alone, and disabling shows the disabled icon.
    if (_control != null && !_control.getControl().isDisposed()) {
      _control.getControl().getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          _control.getControl().setEnabled(enabled);
          if (enabled) {
            _control.setIcon(mUpdated ? ICON_CRASHLYTICS_UPDATED_16 : ICON_CRASHLYTICS_16);
            _control.setToolTipText("Show " + DeveloperTools.getPluginName());
          } else {
            _control.setIcon(ICON_CRASHLYTICS_DISABLED_16);
            _control.setToolTipText("Waiting for " + DeveloperTools.getPluginName());
          }
        }
      });
    }

  }

  @Override
  public void setUseNewReleaseNotesAvailableIcon(boolean newReleaseNotesAvailable) {
    // The icon is chosen on the calling thread from both flags; for example, mUpdated true with
    // mHighlighted false selects ICON_CRASHLYTICS_UPDATED_16. The change is posted to the default
    // display rather than to the control's display.
    mUpdated = newReleaseNotesAvailable;
    final Image icon;
    if (mUpdated && mHighlighted) {
      icon = ICON_CRASHLYTICS_UPDATED_HIGHLIGHT_16;
    } else if (mUpdated) {
      icon = ICON_CRASHLYTICS_UPDATED_16;
    } else if (mHighlighted) {
      icon = ICON_CRASHLYTICS_HIGHLIGHT_16;
    } else {
      icon = ICON_CRASHLYTICS_16;
    }
    Display.getDefault().asyncExec(new Runnable() {
      @Override
      public void run() {
        _control.setIcon(icon);
      }
    });
  }

  @Override
  public void controlUpdated(CrashbarControl control) {

    DeveloperTools.logD("EclipseCrashbarClient#controlUpdated()");

  }

  /**
   * Toggles the app window's visibility when this crashbar control is clicked.
   */
  private final MouseListener _mouseListener = new MouseAdapter() {
    @Override
    public void mouseDown(MouseEvent event) {
      // Clicks are ignored while the widget is disabled; otherwise the parent window and the
      // current hide state are passed to the launcher singleton, if one exists.
      if (!_control.getControl().isEnabled()) {
        return;
      }
      Launcher launcher = Launcher.getLauncher();
      if (launcher != null) {
        launcher.setWindowState(_appWindowParent, mIsHideButton);
      }
    }
  };
}
