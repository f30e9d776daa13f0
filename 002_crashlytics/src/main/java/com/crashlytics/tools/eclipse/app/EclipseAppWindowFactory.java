/*
 * Finds an AWT frame for Eclipse's active SWT shell and passes it as the owner to
 * SwingAppWindowFactory, which builds the AppWindow. If there is no workbench or display, it falls
 * back at once to an ownerless Swing window. Otherwise the shell lookup runs on the SWT UI thread
 * through asyncExec, and the Swing work is then queued onto the AWT thread. A failure in the
 * bridge still produces a window, just without an owner.
 */
package com.crashlytics.tools.eclipse.app;

import com.crashlytics.swing.SwingAppWindowFactory;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.AppWindowFactory;
import com.crashlytics.tools.utils.Callback;

import java.awt.Window;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class EclipseAppWindowFactory implements AppWindowFactory {
    @Override
    public void createWindow(final Callback<AppWindow> appWindowListener, final AndroidIde ide) {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            // The new RuntimeException gives the log a stack trace of this call site.
            DeveloperTools.logW("Crashlytics attempted to create a window, but no display is available.", new RuntimeException());
            new SwingAppWindowFactory(null).createWindow(appWindowListener, ide);
            return;
        }

        final Display display = workbench.getDisplay();
        if (display == null) {
            DeveloperTools.logW("Crashlytics attempted to create a window, but no display is available.", new RuntimeException());
            new SwingAppWindowFactory(null).createWindow(appWindowListener, ide);
            return;
        }

        // SWT widgets may only be used on the display's UI thread, so the shell lookup is queued
        // there rather than run on the calling thread.
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                Window window = null;
                try {
                    final Shell shell = display.getActiveShell();
                    if (shell != null) {
                        // The embedded composite hosts the SWT_AWT bridge, and its AWT frame
                        // becomes the owner of the Swing window.
                        Composite composite = new Composite(shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);
                        // We might have already crated an AWT Frame for an SWT_AWT Composite.
                        window = SWT_AWT.getFrame(composite);
                        if (window == null) {
                            window = SWT_AWT.new_Frame(composite);
                        }
                    } else {
                        DeveloperTools.logW("Crashlytics could not find the active shell.", new RuntimeException());
                    }
                } catch (Throwable t) {
                    DeveloperTools.logW("Encountered error while using SWT_AWT bridge to find the main IDE window.", t);
                }

                // window is null here when no shell was active or the bridge failed, which makes
                // the Swing factory create an always-on-top window.
                SwingAppWindowFactory swingWindowFactory = new SwingAppWindowFactory(window);
                swingWindowFactory.createWindow(appWindowListener, ide);
            }
        });
    }
}
