/*
 * Serves as the plug-in activator and as a shared registry. start publishes the instance through a
 * static field, wires up logging and starts the updater. Later, setters install delegates for the
 * export wizard, status handler, admin view, kit handler and crashbar client, and other classes
 * fetch them through getDefault. A lazily read flag from plugin.properties chooses between two
 * product names and two icon sets. The crashbar control forwards its calls to whichever toolbar
 * label was registered last.
 */
package com.crashlytics.tools.eclipse.workbench;

import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.eclipse.kit.KitRefreshActionHandler;
import com.crashlytics.tools.eclipse.updater.UpdaterPlugin;
import com.crashlytics.tools.eclipse.workbench.contributions.CrashbarContribution;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.impl.EclipseLogger;

/**
 * The activator class that controls the plug-in life cycle
 */
public class WorkbenchPlugin extends AbstractUIPlugin implements IStartup {

  /**
   * Stays null until the first read, then caches the parsed flag so later calls skip reading the
   * file.
   */
  private static Boolean isFabricEnabled = null;
  private static final String DEFAULT_MANAGED_PLUGIN_ARCHIVE =
      "resources/defaultManagedPlugins/com.crashlytics.tools.eclipse.managed.zip";

  public static String getPluginName() {
      return isFabricEnabled() ? "Fabric" : "Crashlytics";
    }

  public static boolean isFabricEnabled() {
    if (isFabricEnabled == null) {
      isFabricEnabled = getFabricState(readPluginProperties());
    }
    return isFabricEnabled;
  }

  private static boolean getFabricState( Properties pluginProperties) {
    // A missing key, or any value other than a case-insensitive "true", gives false.
    return Boolean.parseBoolean(pluginProperties.getProperty("fabric", "false"));
  }

  private static Properties readPluginProperties(){
    Properties pluginProperties = new Properties();
    InputStream propertiesStream = null;
    try {
      // Any failure here, such as a missing bundle or entry, is caught below and keeps whatever
      // was loaded so far, often nothing, so the flag falls back to false.
      propertiesStream = Platform.getBundle(PLUGIN_ID).getEntry("/plugin.properties").openConnection().getInputStream();
      if (propertiesStream != null ) {
        pluginProperties.load(propertiesStream);
        // Logs through the shared instance, so this needs start to have run; if logging fails, the
        // catch swallows it and the loaded properties are still returned.
        log(pluginProperties.toString());
      }
    } catch (Throwable e) {
      } finally{
      try {
        if(propertiesStream != null) {
          propertiesStream.close();
        }
      } catch (IOException e) {
      }
    }
    return pluginProperties;
  }

	// The plug-in ID
	public static final String PLUGIN_ID = "com.crashlytics.tools.eclipse.workbench"; //$NON-NLS-1$

	// The shared instance
	private static WorkbenchPlugin plugin;

  public static void log(String logMessage) {
    log(IStatus.INFO, logMessage, null);
  }

  public static void log(int status, String logMessage, Throwable throwable) {
    log(new Status(status, PLUGIN_ID, logMessage, throwable));
  }
  
  /**
   * Reads the static instance, so every log call needs start to have run and stop not yet to have
   * cleared it.
   */
  private static void log(Status logStatus) {
    ILog logger = plugin.getLog();
    if(logger != null) {
      plugin.getLog().log(logStatus);
    }
  }
  
  /**
	 * The constructor
	 */
	public WorkbenchPlugin() {
	}

	@Override
  public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start so that getLog and getStateLocation work for anyone who reaches
		// the instance; the logging below depends on it.
		plugin = this;

		EclipseLogger.setPlugin(this);

		log(IStatus.INFO, "--- Workbench plugin started. ---", null);

		// The updater gets this bundle's state directory, its version and the provider for the
		// default managed-plugin archive.
		_updater = new UpdaterPlugin();
		_updater.start(context, getStateLocation(), getBundle().getVersion(),
		    _bundleArchiveProvider);
	}

  @Override
  public void stop(BundleContext context) throws Exception {
    // Cleared first, so getDefault returns null while the updater and superclass shut down; the
    // status handler checks for that.
    plugin = null;
    _updater.stop(context);
    super.stop(context);
  }

	/**
	 * Returns the shared instance
	 */
	public static WorkbenchPlugin getDefault() {
		return plugin;
	}

	public ExportWizardFactoryDelegate getExportWizardFactoryDelegate() {
      return _exportWizFactoryDelegate;
	}

	public void setExportWizardFactoryDelegate(ExportWizardFactoryDelegate delegate) {
	  _exportWizFactoryDelegate = delegate;
	}

	public StatusHandlerDelegate getStatusHandlerDelegate() {
	  return _statusHandlerDelegate;
	}

	public void setStatusHandlerDelegate(StatusHandlerDelegate delegate) {
	  _statusHandlerDelegate = delegate;
	}

	/**
	 * Shares a lock with setCrashbarClient. A registered client is notified and gets the shared
	 * control, which now reaches the new label, so it can reapply its icon, tooltip and listeners.
	 */
	public synchronized void setCrashbarContribution(CrashbarContribution crashbarContribution) {
      _crashbarContribution = crashbarContribution;
      if (_crashbarClient != null) {
        _crashbarClient.controlUpdated(_crashbarControl);
      }
    }

    public CrashbarControl getCrashbarControl() {
      return _crashbarControl;
    }

    public synchronized void setCrashbarClient(CrashbarClient crashbarClient) {
      _crashbarClient = crashbarClient;
    }

    public void setAdminViewDelegate(ViewDelegate adminViewDelegate) {
      _adminViewDelegate = adminViewDelegate;
    }

    public ViewDelegate getAdminViewDelegate() {
      return _adminViewDelegate;
    }

    /**
     * With the Fabric flag on, the first "resources/" in the path is replaced first, so
     * "resources/icons/a.png" becomes "resources/fabric/icons/a.png". The plain path is used
     * unless that yields an image. Returns null when no descriptor is found for the path tried
     * last. Each call creates a new SWT image that the caller must dispose.
     */
    public static Image createImage(String path) {
      
      ImageDescriptor desc;
      if (isFabricEnabled()) {
        desc = imageDescriptorFromPlugin(PLUGIN_ID, path.replaceFirst("resources/", "resources/fabric/"));
        Image image = desc != null ? desc.createImage() : null;
        if (image != null) {
          return image;
        }
      }
      desc = imageDescriptorFromPlugin(PLUGIN_ID, path);
      return desc != null ? desc.createImage() : null;
    }

    /**
     * No work is done here at early startup; all set-up lives in start.
     */
    @Override
    public void earlyStartup() {
    }
    

	// Crashlytics-specific

	private ExportWizardFactoryDelegate _exportWizFactoryDelegate;
	/**
	 * Each delegate field starts null and stays null until its setter runs, so its getter returns
	 * null until then.
	 */
	private StatusHandlerDelegate _statusHandlerDelegate;
	private CrashbarContribution _crashbarContribution;
	private CrashbarClient _crashbarClient;
	private ViewDelegate _adminViewDelegate;
	private UpdaterPlugin _updater;
	private KitRefreshActionHandler _handler;

	/**
	 * Shared proxy handed to the crashbar client. Each method reads the current label from
	 * _crashbarContribution, so it needs a contribution to have been set. It does nothing while
	 * the label is absent or disposed.
	 */
	private final CrashbarControl _crashbarControl = new CrashbarControl() {
        @Override
        public void setIcon(Image icon) {
          Label control = _crashbarContribution.getToolbarButton();
          if (control != null && !control.isDisposed()) {
            // A null icon restores the disabled image rather than clearing the label's image.
            control.setImage(icon == null ? CrashbarContribution.IMG_BUTTON_DISABLED : icon);
          }
        }

        @Override
        public void setToolTipText(String text) {
          Label control = _crashbarContribution.getToolbarButton();
          if (control != null && !control.isDisposed()) {
            control.setToolTipText(text);
          }
        }

        @Override
        public void addMouseListener(MouseListener mouseListener) {
          Label control = _crashbarContribution.getToolbarButton();
          if (control != null && !control.isDisposed()) {
            control.addMouseListener(mouseListener);
          }
        }

        @Override
        public void removeMouseListener(MouseListener mouseListener) {
          Label control = _crashbarContribution.getToolbarButton();
          if (control != null && !control.isDisposed()) {
            control.removeMouseListener(mouseListener);
          }
        }

        @Override
        public Control getControl() {
          // Unlike the other methods, returns the label without a null or disposed check.
          return _crashbarContribution.getToolbarButton();
        }
      };

      /**
       * Opens the default managed-plugin zip from this bundle for the updater; the caller owns the
       * stream and must close it.
       */
      private final BundleArchiveProvider _bundleArchiveProvider = new BundleArchiveProvider() {
        @Override
        public InputStream getBundleArchive() throws IOException {
          IPath bundleArchivePath =
              new Path(DEFAULT_MANAGED_PLUGIN_ARCHIVE);
          // false leaves path variables such as $nl$ unexpanded.
          return FileLocator.openStream(getBundle(), bundleArchivePath,
              false /* substituteArgs */);

        }
      };

      public void setAarActionHandler(KitRefreshActionHandler kitRefreshActionHandler) {
        this._handler = kitRefreshActionHandler;
      }

      /**
       * The action is ignored when no kit handler is registered.
       */
      public void onKitAction(IProject project, IAction action){
        if(_handler != null) {
          _handler.handleKitExpandAction(project, action);
        }
      }
}
