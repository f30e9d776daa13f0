/*
 * Eclipse plug-in activator that, on bundle start, installs a bundle-backed resource provider,
 * loads localized strings and records itself as the shared instance. It then polls on a timer
 * until the workbench UI is ready and calls safeStart once. safeStart wires the toolbar crashbar
 * control to an EclipseCrashbarClient on the SWT thread, then builds the Swing app window and
 * launcher on the Swing thread, so startup work passes between the timer, SWT and AWT event
 * threads. A workbench window listener keeps the IDE's selection service pointed at the active
 * window, and stop removes that listener, the updater registration and the launcher.
 */
package com.crashlytics.tools.eclipse.app;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.ResourceProvider;
import com.crashlytics.tools.android.l10n.LocalizedStringLoader;
import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;
import com.crashlytics.tools.eclipse.EclipseIde;
import com.crashlytics.tools.eclipse.updater.Updateable;
import com.crashlytics.tools.eclipse.updater.UpdaterPlugin;
import com.crashlytics.tools.eclipse.workbench.CrashbarControl;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.Launcher;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.ide.controller.UiBasedFabricMigrator;
import com.crashlytics.tools.utils.MigrationUtils;
import com.crashlytics.util.SystemInfo;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.actions.SelectionConverter;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin entry point class.
 */
public class CrashlyticsAppPlugin extends AbstractUIPlugin implements Updateable {

  public static final String PLUGIN_ID = "com.crashlytics.tools.eclipse.app";

  /**
   * Shared instance returned by getDefault; it stays null until start assigns it, so callers that
   * run earlier get null.
   */
  private static CrashlyticsAppPlugin plugin;

  public static CrashlyticsAppPlugin getDefault() {
    return plugin;
  }

  /**
   * Readiness probe that must run on the SWT UI thread through syncExec, because
   * Display.getCurrent returns null on any other thread; the timer thread reads result after
   * syncExec returns.
   */
  private class CanStartWorker implements Runnable {
    boolean result = false;
    @Override
    public void run() {
      result = canStart();
    }
    /**
     * Every check must pass; any exception thrown while checking is logged and counts as not
     * ready, so the timer simply tries again on its next tick.
     */
    private boolean canStart() {
      try {
        if (!PlatformUI.isWorkbenchRunning()) return false;
        if (null == Display.getCurrent()) return false;
        if (null == Display.getCurrent().getActiveShell()) return false;
        if (null == CrashlyticsAdtPlugin.getDefault()) return false;

        IWorkbench workbench = PlatformUI.getWorkbench();
        if (null == workbench) return false;
        if (null == workbench.getActiveWorkbenchWindow()) return false;

        return true;
      } catch (Exception e) {
        CrashlyticsAdtPlugin.log(2, "An error occurred while checking canStart status: " + e, null);
        return false;
      }
    }
  }

  /** Try to start the plugin when it's safe to do so.
   *  Until then, wait asynchronously.
   */
  private void asyncWaitForSafeStart() {
    // The timer thread keeps firing every 500 ms after a 5000 ms delay until a probe succeeds; if
    // the UI never becomes ready, polling never stops.
    final Timer timer = new Timer();

    TimerTask delayedStartTask = new TimerTask() {
      @Override
      public void run() {
        CanStartWorker worker = new CanStartWorker();
        try {
          // syncExec blocks the timer thread until the probe has run on the UI thread; if it
          // throws, result stays false.
          Display.getDefault().syncExec(worker);
        } catch (Exception e) {
          CrashlyticsAdtPlugin.log(2, "An error occurred while checking canStart status: " + e.getMessage(), e);
        }
        if (worker.result) {
          // Cancelling before safeStart stops any further ticks, and ticks run one after another
          // on the single timer thread, so safeStart is entered only once.
          timer.cancel();
          CrashlyticsAppPlugin.this.safeStart();
        }
      }
    };

    // Give UI 5 seconds to stabilize
    timer.schedule(delayedStartTask, 5000, 500);
  }


  /**
   * {@inheritDoc} Sets up resources and localized strings, then waits until the plug-in can safely start.
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // The provider must be installed before the strings are loaded, because the loader reads the
    // string files through the same provider.
    Resources.setResourceProvider(_resourceProvider);
    new LocalizedStringLoader(Charset.forName("UTF-8"), _resourceProvider).load(TextResource.class,
        "resources/strings/TextResource");

    // Assigned before polling starts, so that safeStart and the static icon fields of
    // EclipseCrashbarClient, which call getDefault, find this instance.
    plugin = this;
    asyncWaitForSafeStart();
  }

  /**
   * Runs on the timer thread. The Swing exception handler is installed on whichever Swing event
   * thread runs the posted task, and the crashbar wiring is posted to the control's SWT display.
   */
  protected void safeStart() {
    _workbench = PlatformUI.getWorkbench();
    SwingUtilities.invokeLater(new Runnable() {
       @Override
       public void run() {
          // Custom handler for uncaught exceptions
         Thread.currentThread().setUncaughtExceptionHandler(new CustomSwingExceptionHandler());
       }
     });

    final CrashbarControl control = WorkbenchPlugin.getDefault().getCrashbarControl();

    final Display display = control.getControl().getDisplay();
    display.asyncExec(new Runnable() {
      @Override
      public void run() {
        // Find the parent window for the launcher and update the crashbar.
        _appWindowParent = findAppWindowParent(display);

        final EclipseIde ide = CrashlyticsAdtPlugin.getDefault().getEclipseIde();
        // Creating the client here loads its class, which builds its static icons through
        // createSwtImage.
        final EclipseCrashbarClient crashbarClient =
                new EclipseCrashbarClient(control, _appWindowParent);
        WorkbenchPlugin.getDefault().setCrashbarClient(crashbarClient);

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // The flag is cleared once it has been read, so only this start passes true to
            // AppWindow.
            boolean isNewUser = MigrationUtils.isMigratedUser();
            if (isNewUser) {
              DeveloperTools.logD("Detected migrated user");
              MigrationUtils.clearMigratedUserFlag();
            }
            AppWindow appWindow = new AppWindow((AndroidIde) ide,
                 ide.getReleaseNotesManager(), isNewUser);
            appWindow.setAlwaysOnTop(true);
            Launcher launcher =
                Launcher.createDefaultLauncher((AndroidIde) ide, crashbarClient, appWindow);
            ide.getReleaseNotesManager().notifyAboutInitialReleaseNotesAvailability();

            // The launcher shell opens automatically only when the web API reports no current
            // user.
            if (DeveloperTools.getWebApi().getCurrentUser() == null) {
              launcher.asyncShowShell(_appWindowParent);
            }

            if (!PluginProperties.isFabricEnabled()) {
              // Only do this on Crashlytics, not Fabric
              appWindow.addWindowListener(new UiBasedFabricMigrator(ide, appWindow));
            }
          }
        });
      }
    });

    // Registered on the timer thread right after the SWT task is posted, so window events can
    // arrive before the crashbar client exists.
    _workbench.addWindowListener(_workbenchWindowListener);
    DeveloperTools.logD("Crashlytics is now listenening to refresh events.");
    WorkbenchPlugin workbenchPlugin = WorkbenchPlugin.getDefault();
    workbenchPlugin.setAarActionHandler(
        new KitRefresher(CrashlyticsAdtPlugin.getDefault().getEclipseIde()));

    // Register for update screens
    UpdaterPlugin.getDefault().registerUpdateablePlugin(this);
  }

  /**
   * Returns an AWT frame embedded under the active shell to act as the parent of the launcher, or
   * null when there is no active shell or the SWT_AWT bridge throws; any Throwable is logged
   * rather than passed on to the caller.
   */
  private static Window findAppWindowParent(Display display) {
    Window window = null;

    // Create a new embedded SWT surface under the active shell to be the parent of the launcher.
    try {
      Shell shell = display.getActiveShell();

      if (shell != null) {
        // SWT_AWT can host an AWT frame only inside a Composite created with the SWT.EMBEDDED
        // style.
        Composite intermediate = new Composite(shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        window = SWT_AWT.getFrame(intermediate);

        if (window == null) {
          DeveloperTools.logD("Crashlytics could not find the parent window");
          // No frame exists yet for the composite, so create one.
          window = SWT_AWT.new_Frame(intermediate);
        }
      } else {
        DeveloperTools.logW("Crashlytics could not find the active shell.", new RuntimeException());
      }
    } catch (Throwable t) {
      // If anything goes wrong, there is no window parent; don't break any calling code.
      DeveloperTools.logW("Encountered error while using SWT_AWT bridge to find the main IDE window.", t);
    }

    // Marking the frame non-focusable keeps the hidden parent from taking focus from the IDE; this
    // step runs only on JDK 7 or later.
    if (window != null && SystemInfo.isJdk7Above()) {
      // Keep the parent window from taking focus.
      window.setFocusableWindowState(false);
    } else {
      DeveloperTools.logD("Crashlytics could not find or create a parent window");
    }

    return window;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // The finally block makes sure super.stop runs even if the cleanup above throws; an exception
    // from super.stop itself is logged and swallowed, so stop never throws it.
    try {
      // stop listening to workbench events
      _workbench.removeWindowListener(_workbenchWindowListener);
      UpdaterPlugin.getDefault().unregisterUpdateablePlugin(this);

      // clean up launcher
      Launcher launcher = Launcher.getLauncher();
      if (launcher != null) {
        launcher.uninstall();
      }
    } finally {
      // Don't leave users with a broken plugin, best effort to fail cleanly.
      try {
        super.stop(context);
      } catch (Exception e) {
        CrashlyticsAdtPlugin.log(2, "Caught exception while stopping CrashlyticsAppPlugin.", e);
      }
    }
  }

  /**
   * Returns null until safeStart has run.
   */
  public IWorkbench getWorkbench() {
    return _workbench;
  }

  /**
   * Loads resources from this plug-in's bundle.
   */
  private final ResourceProvider _resourceProvider = new ResourceProvider() {
    @Override
    public InputStream getResourceStream(String resourcePath) throws IOException {
      // Opens the path relative to the bundle root; false turns off substitution of path variables
      // such as $nl$.
      return FileLocator.openStream(getBundle(), new Path(resourcePath), false);
    }
  };


  /**
   * Convert a plug-in resouce to an SWT Image which {@link CrashbarControl}s can use.
   */
  public Image createSwtImage(String relativePath) {
    // With Fabric enabled, the Fabric variant is tried first, e.g. "resources/icons/icon-16.png"
    // becomes "resources/fabric/icons/icon-16.png", and the plain path is used if that image
    // cannot be loaded. The result is null when neither path resolves, and the caller owns any
    // Image created.
    if (PluginProperties.isFabricEnabled()) {
      ImageDescriptor desc = imageDescriptorFromPlugin(PLUGIN_ID,
          relativePath.replaceFirst("resources/", "resources/fabric/"));
      Image image = desc != null ? desc.createImage() : null;

      if (image != null) return image;
    }

    ImageDescriptor desc = imageDescriptorFromPlugin(PLUGIN_ID, relativePath);
    return desc != null ? desc.createImage() : null;
  }

  /**
   * Finds the project by the first element of a structured selection, by the Java element
   * enclosing a text selection in a Java editor, or by the file input of any other editor part; it
   * returns null when none of these cases applies.
   */
  public static IProject getProjectFromSelection(IWorkbenchPart part, ISelection selection) {
    IProject project = null;

    if (selection instanceof IStructuredSelection) {
      Object element = ((IStructuredSelection) selection).getFirstElement();
      if (element instanceof IResource) {
        IResource resource = (IResource) element;
        project = resource.getProject();
      } else if (element instanceof PackageFragmentRootContainer) {
        PackageFragmentRootContainer container = (PackageFragmentRootContainer) element;
        IJavaProject jProject = container.getJavaProject();
        project = jProject.getProject();
      } else if (element instanceof IJavaElement) {
        IJavaElement jElement = (IJavaElement) element;
        IJavaProject jProject = jElement.getJavaProject();
        project = jProject.getProject();
      }
    } else if (selection instanceof ITextSelection) {
      if (part instanceof JavaEditor) {
        IJavaElement element = null;
        try {
          // If the enclosing element cannot be resolved, the exception is printed, element stays
          // null and the method returns null.
          element = SelectionConverter.resolveEnclosingElement((JavaEditor) part, (ITextSelection) selection);
        } catch (JavaModelException e) {
          e.printStackTrace();  // okay to do here for now
        }
        if (element != null) {
          IJavaProject jProject = element.getJavaProject();
          project = jProject.getProject();
        }
      }
    } else if (part instanceof IEditorPart) {
      IEditorPart editor = (IEditorPart) part;
      IEditorInput input = editor.getEditorInput();
      // This branch expects a FileEditorInput; any other kind of editor input makes the cast throw
      // ClassCastException.
      FileEditorInput fileInput = (FileEditorInput) input;
      IFile file = fileInput.getFile();
      project = file.getProject();
    }

    return project;
  }

  /**
   * Both uninstall callbacks go to the launcher singleton returned by Launcher.getLauncher.
   */
  @Override
  public boolean requestUninstall() {
    return  Launcher.getLauncher().requestUninstall();
  }

  @Override
  public void cancelUninstall() {
    Launcher.getLauncher().cancelUninstall();
  }

  @Override
  public String getId() {
    return PLUGIN_ID;
  }

  /**
   * Records uncaught exceptions from the Swing thread in the plug-in log at level 4.
   */
  final static class CustomSwingExceptionHandler implements Thread.UncaughtExceptionHandler {
    public void handle(Throwable thrown) {
      CrashlyticsAdtPlugin.log(4, "Uncaught Swing exception", thrown);
    }
    @Override
    public void uncaughtException(Thread thread, Throwable thrown) {
      handle(thrown);
    }
  }

  private IWorkbench _workbench;
  private Window _appWindowParent;

  /**
   * When a window is activated, the IDE's selection service is pointed at that window; when a
   * window is closed, it is cleared to null. Open and deactivate events are ignored.
   */
  private final IWindowListener _workbenchWindowListener =
      new IWindowListener() {

    @Override
    public void windowOpened(IWorkbenchWindow window) {
    }

    @Override
    public void windowDeactivated(IWorkbenchWindow window) {
    }

    @Override
    public void windowClosed(IWorkbenchWindow window) {
      CrashlyticsAdtPlugin.getDefault().getEclipseIde().setSelectionService(null);
    }

    @Override
    public void windowActivated(IWorkbenchWindow window) {
      CrashlyticsAdtPlugin adtPlugin = CrashlyticsAdtPlugin.getDefault();
      EclipseIde ide = adtPlugin.getEclipseIde();
      if (null != ide) {
        ide.setSelectionService(window.getSelectionService());
      } else {
        CrashlyticsAdtPlugin.log(4, "Crashlytics was not completely ready when the window was activated.",
            null);
      }
    }
  };
}
