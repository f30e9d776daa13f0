/*
 * Builds an AppWindow on the Swing event thread and passes it to the caller's callback. If no
 * owner window was supplied, the new window is also kept on top of other windows.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.AppWindowFactory;
import com.crashlytics.tools.utils.Callback;

import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class SwingAppWindowFactory implements AppWindowFactory {
    /**
     * Owner window from the constructor; it may be null, which picks the always-on-top branch in
     * createWindow.
     */
    private Window _window;

    public SwingAppWindowFactory(Window window) {
        _window = window;
    }

    @Override
    public void createWindow(final Callback<AppWindow> appWindowListener, final AndroidIde ide) {
        // Swing components are built on the AWT event dispatch thread, so createWindow returns
        // before the window exists.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    final AppWindow appWindow;
                    if (_window == null) {
                        appWindow = new AppWindow(ide, ide.getReleaseNotesManager(), false);
                        // Only the ownerless window is pinned on top, since it has no owner to
                        // stay in front of.
                        appWindow.setAlwaysOnTop(true);
                    } else {
                        // The owner window is given when the dialog is shown (showDialogWithParent).
                        appWindow = new AppWindow(ide, ide.getReleaseNotesManager(), false);
                    }

                    appWindowListener.call(appWindow);
                } catch (HeadlessException e) {
                    DeveloperTools.logW("Crashlytics could not show the shell.", e);
                }
            }
        });
    }
}
