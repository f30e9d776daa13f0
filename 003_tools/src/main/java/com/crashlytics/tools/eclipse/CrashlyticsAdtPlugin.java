/*
 * Starts and stops the Eclipse plugin. start sets up, in order: logging, the web API client, crash
 * reporting, the SDK factory, re-authentication from a stored token, per-workspace file logging,
 * the kit APIs, the IDE model, the build listener, the workspace resource listener, update sites
 * and the background updaters. stop removes the listener and disposes these parts. Workspace
 * events go to delta visitors, which either refresh the IDE's project list or forward pre-build
 * and post-build calls to the assembly listener. The static log methods go through DeveloperTools
 * to whichever logger is installed: first _devToolsLogger, later a MultiLogger that also writes to
 * a file.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitApi;
import com.crashlytics.api.RestfulKitAccountApi;
import com.crashlytics.api.RestfulKitApi;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.net.proxy.DefaultProxyFactory;
import com.crashlytics.java.Crashlytics;
import com.crashlytics.tools.android.DefaultSDKFactory;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.OldSDKFactory;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.SDKFactory;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.UpdateId;
import com.crashlytics.tools.android.log.CrashlyticsLogger;
import com.crashlytics.tools.android.log.L4JWrappedLogger;
import com.crashlytics.tools.android.log.MultiLogger;
import com.crashlytics.tools.eclipse.library.IvyKitUpdater;
import com.crashlytics.tools.eclipse.updater.UpdaterPlugin;
import com.crashlytics.tools.ide.android.AndroidPluginSupport;
import com.crashlytics.tools.ide.android.UpdateChecker;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.prefs.Preferences;

public class CrashlyticsAdtPlugin extends Plugin
{
	/**
	 * Chosen once, when the class loads, from the Fabric flag; start appends the OS name to build
	 * the client type.
	 */
	private static final String USER_AGENT_PREFIX =
			PluginProperties.isFabricEnabled() ? "Fabric Eclipse Plugin for " : "Crashlytics Eclipse Plugin for ";


  /**
   * Read by isDebugMode and logAdt; while true, logAdt appends the throwable's text and stack
   * trace to any message that comes with one.
   */
  private static boolean debugMode = true;

  public static final String FABRIC_TOOL_ID = "io.fabric.tools.eclipse";
  public static final String CRASHLYTICS_TOOL_ID = "com.crashlytics.tools.eclipse.core";
  /**
   * Sent to the web API as the tool id; the preferences node and the data directory always use
   * CRASHLYTICS_TOOL_ID whatever the Fabric flag says.
   */
  public static final String TOOL_ID = PluginProperties.isFabricEnabled() ? FABRIC_TOOL_ID : CRASHLYTICS_TOOL_ID;

  public static final String PLUGIN_ID = "com.crashlytics.tools.eclipse.core";

  /**
   * Preference keys written and removed by _apiCallback; start reads the token back to
   * authenticate again.
   */
  private static final String PREF_USERNAME =  "userName";
  private static final String PREF_EMAIL =     "userEmail";
  private static final String PREF_USER_TOKEN =     "userToken";

	/**
	 * System properties that override the endpoints; start supplies the default for each.
	 */
	private static final String BASE_API_URL_PROP =  "crashlytics.webApiUrl";
  private static final String CODE_MAPPING_API_URL_PROP = "crashlytics.cmApiUrl";
  private static final String DISTRIBUTION_UPLOADS_API_URL_PROP = "crashlytics.distributionUploadsApiUrl";

  private static final String KIT_API_URL_PROP =  "crashlytics.kitApiUrl";

	private static final String PREF_OVERRIDE_EMAIL = "fabric.override_email";
	/**
	 * Parsed with Boolean.parseBoolean, so any value other than "true" (in any letter case) turns
	 * the updater off.
	 */
	private static final String START_PLUGIN_AUTOUPDATER_PROP = "com.crashlytics.tools.eclipse.StartPluginAutoupdater";
	private static final String START_PLUGIN_AUTOUPDATER_DEFAULT = "true";
  private static final String START_SDK_AUTOUPDATER_PROP = "com.crashlytics.tools.eclipse.StartSdkAutoupdater";
  private static final String START_SDK_AUTOUPDATER_DEFAULT = "true";

  private static final String API_KEY_PROP = "com.crashlytics.tools.eclipse.ApiKey";
  private static final String API_KEY_DEFAULT = "YOUR_API_KEY";

  /**
   * 45 000 ms delay before UpdaterPlugin runs its first plugin update check.
   */
  private static final long PLUGIN_UPDATER_STARTUP_DELAY_MS = 45 * 1000;

  /**
   * Set in start and cleared in stop's finally block, so getDefault returns null before start and
   * after stop.
   */
  private static CrashlyticsAdtPlugin plugin;


	@Override
	public void start (BundleContext context) throws Exception
	{
		super.start(context);

		// Set before any logging so that logAdt can reach this plugin's Eclipse log through
		// getDefault.
		plugin = this;

    // Until the MultiLogger is installed further down, startup messages go only to the Eclipse log
    // or the console.
    DeveloperTools.setLogger(_devToolsLogger);

		IScopeContext scope = ConfigurationScope.INSTANCE;
		log("Starting CrashlyticsAdtPlugin (" + getBundle().getVersion().toString() + ") with preferences from: " +
        scope.getLocation());

		// The node lives in configuration scope, so every workspace opened by the same
		// installation shares the stored user.
		_prefs = scope.getNode(CRASHLYTICS_TOOL_ID);


    String webApiUrl = System.getProperty(BASE_API_URL_PROP,"https://api.crashlytics.com");
    String codeMappingApiUrl = System.getProperty(CODE_MAPPING_API_URL_PROP,"https://cm.crashlytics.com");
    String distributionUploadsApiUrl = System.getProperty(DISTRIBUTION_UPLOADS_API_URL_PROP, "https://distribution-uploads.crashlytics.com");
    String apiKey = System.getProperty(API_KEY_PROP, API_KEY_DEFAULT);
    String osName = System.getProperty("os.name");
    String clientType = USER_AGENT_PREFIX + osName;
    Version version = getBundle().getVersion();
    // Drops the bundle qualifier; version 1.2.3.qualifier gives "1.2.3".
    String clientVersion = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
    String eclipseVersion = System.getProperty("eclipse.buildId");
    String oauthEnabledString = System.getProperty("crashlytics.oauth_enabled");
    // OAuth is used when Fabric is enabled or the property parses as true; a missing property
    // gives false and so LEGACY.
    RestfulWebApi.AuthType authType = (PluginProperties.isFabricEnabled() || Boolean.parseBoolean(oauthEnabledString)) ?
        RestfulWebApi.AuthType.OAUTH : RestfulWebApi.AuthType.LEGACY;

    RestfulWebApi api = new RestfulWebApi(webApiUrl, codeMappingApiUrl,
        distributionUploadsApiUrl, authType, new DefaultProxyFactory());
    // For example "Fabric Eclipse Plugin for Linux/1.2.3".
    api.setUserAgent(clientType + "/" + clientVersion);
    api.setClientType(clientType);
    api.setClientVersion(clientVersion);
    api.setToolId(TOOL_ID);
    api.setToolVersion(clientVersion);
    api.setOperatingSystem(osName);

    IProduct product = Platform.getProduct();
    api.setEnvironmentId(product == null ? "org.eclipse(unknown)" : product.getId());
    api.setEnvironmentVersion(eclipseVersion);

		DeveloperTools.setWebApi(api);

    // Read before the asynchronous token authentication below; when a user is already known, its
    // email is attached to crash reports.
    User user = api.getCurrentUser();
    if (user != null)
    {
      Crashlytics.setString("EMAIL", user.getEmail());
    }

		// Any value of this property, even an empty one, turns crash reporting off.
		if (System.getProperty("crashlytics.ignore_crashes") != null)
		{
			log(IStatus.WARNING, "Crash reporting DISABLED", null);
		}
		else
		{
      Crashlytics.startWithAPIKey(apiKey, webApiUrl, context.getDataFile(""), this, getBundle().getVersion().toString(), 0);
		}

		final SDKFactory sdkFactory;

		// The mere presence of the property selects OldSDKFactory.
		if (System.getProperty("crashlytics.force_old_sdk") != null)
		{
			log(IStatus.INFO, "Forcing old SDK", null);
			sdkFactory = new OldSDKFactory();
		}
		else
		{
			sdkFactory = new DefaultSDKFactory();
		}

    // The token is saved by _apiCallback in an earlier session; the asynchronous result comes back
    // to the same callback, which either refreshes the stored user or clears it.
    String userToken = _prefs.get(PREF_USER_TOKEN, null);

    if (userToken != null) {
      api.asyncAuthenticateWithToken(userToken, _apiCallback);
    }

		// Establish the default workspace as our root
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getRoot returns null when the workspace, its root or the root's location is missing;
		// startup then aborts with an exception, after the web API and crash reporting have
		// already started.
		File eclipseWorkspacePath = getRoot(workspace);
		if (eclipseWorkspacePath == null)
		{
			throw new RuntimeException(
					"Crashlytics could not access workspace root directory. Aborting execution.");
		}
		// The data directory is named after an identifier of the workspace path, so each workspace
		// keeps its own logs and data under one shared plugin directory.
		String eclipseWorkspacePathAsUniqueId = FileUtils
				.getIdentifier(eclipseWorkspacePath);
		File rootPluginDir =
				new File(DeveloperTools.CRASHLYTICS_DATA_ROOT, CRASHLYTICS_TOOL_ID);
		File eclipseWorkspaceDataDir = new File(rootPluginDir,
				eclipseWorkspacePathAsUniqueId);
		File logDir = new File(eclipseWorkspaceDataDir, "logs");
		logDir.mkdirs();
		CrashlyticsLogger wrapperLogger =
				new L4JWrappedLogger(DeveloperTools.configureCrashlyticsLogger(logDir));
		// From here on every DeveloperTools message goes both to the log file and to the Eclipse
		// logger.
		CrashlyticsLogger multiLogger =
				new MultiLogger(new CrashlyticsLogger[] { wrapperLogger, _devToolsLogger });
		DeveloperTools.setLogger(multiLogger);
		DeveloperTools
				.logD("-------------Crashlytics now  appending to crashlytics.log-------------");
		DeveloperTools.logD("Tool Information: " + api.toString());

		String kitApiUrl =
				System.getProperty(KIT_API_URL_PROP, "https://kits.crashlytics.com");
		DeveloperTools.logD("Using Kit API endpoint:" + kitApiUrl);

		// Set when the property is present at all, whatever its value.
		boolean overrideEmail = false;
		if (System.getProperty(PREF_OVERRIDE_EMAIL) != null)
		{
			overrideEmail = true;
		}

		KitApi kitApi = new RestfulKitApi(api, kitApiUrl);
		KitAccountApi accountApi = new RestfulKitAccountApi(api, kitApiUrl, overrideEmail);

		// Pass the appropriate SDK factory here
		_ide = new EclipseIde(
				eclipseWorkspaceDataDir,
				sdkFactory, getReleaseNotesManager(rootPluginDir, kitApi), new IvyKitUpdater(), kitApi, accountApi);
		// Built before the resource listener is registered, because the listener's visitors call
		// into _ide and _projectAssemblyListener.
		_pluginSupport = new AndroidPluginSupport();
		// Build events are wrapped in ThreadedAssemblyListener; the pre-build and post-build
		// visitors call preBuild and postBuild on it.
		_projectAssemblyListener =
				new ThreadedAssemblyListener( new EclipseBuildListener(_ide,
            		_ide, new EclipseDeobsUploader(this)));

		// The mask matches the four event types that resourceChanged handles; any other type would
		// be ignored there.
		workspace.addResourceChangeListener(resourceChangeListener,
				IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_BUILD
						| IResourceChangeEvent.POST_BUILD);


		boolean isLabs = PluginProperties.isLabsEnabled();
		boolean isFabric = PluginProperties.isFabricEnabled();
		P2Initializer.initializeAvailableSoftwareSites(isLabs, isFabric);

    boolean startSdkAutoupdater = Boolean.parseBoolean(System.getProperty(START_SDK_AUTOUPDATER_PROP, START_SDK_AUTOUPDATER_DEFAULT));

    if(startSdkAutoupdater) {
      _pluginSupport.startSDKUpdateWorker(_ide);
    } else {
      log("SDK autoupdating disabled.");
    }

		// Defaults to "true", so the updater runs unless the property is set to something else.
		boolean startPluginAutoupdater = Boolean.parseBoolean(System.getProperty(START_PLUGIN_AUTOUPDATER_PROP, START_PLUGIN_AUTOUPDATER_DEFAULT));

    if(startPluginAutoupdater) {
      // The same checker goes to UpdaterPlugin for scheduled checks and to _ide for immediate
      // ones.
      final EclipseUpdateChecker updateChecker = new EclipseUpdateChecker();
      UpdaterPlugin.getDefault().startCheckingForUpdates(updateChecker.createUpdateFinder(), PLUGIN_UPDATER_STARTUP_DELAY_MS);
      _ide.setUpdater(updateChecker);
    }
    else {
      log("Plugin autoupdating disabled.");
    }

    _pluginSupport.startUploadingDeobfuscationFiles(_ide, 60000);
  }

  /**
   * Builds the plugin release notes and their manager; the notes and the manager refer to each
   * other, so the listener can only be set once the manager exists.
   */
  private ReleaseNotesManager getReleaseNotesManager(File rootPluginDir, KitApi kitApi) {
    EclipseReleaseNotesFactory eclipseReleaseNotesFactory = EclipseReleaseNotesFactory.create(rootPluginDir,
            UpdateId.Platform.ECLIPSE.releaseNotesId, _prefs, kitApi);
    StageableReleaseNotes releaseNotes = eclipseReleaseNotesFactory.createPluginReleaseNotes(PluginProperties.isFabricEnabled());

    ReleaseNotesManager releaseNotesManager =
            new ReleaseNotesManager(eclipseReleaseNotesFactory, releaseNotes);
    releaseNotes.setListener(releaseNotesManager);

    return releaseNotesManager;
  }

  /**
   * Works out the update channel again on every check, so a login or logout changes the channel
   * used by the next check.
   */
  private class EclipseUpdateChecker implements UpdateChecker {
    @Override
    public void checkForUpdatesImmediately() {
      final UpdaterPlugin updaterPlugin = UpdaterPlugin.getDefault();

      if (updaterPlugin != null) {
        updaterPlugin.checkForUpdatesImmediately(createUpdateFinder());
      }
    }

    private EclipseUpdateFinder createUpdateFinder() {
      final User currentUser = DeveloperTools.getWebApi().getCurrentUser();
      // No signed-in user counts as a non-Fabric account.
      final boolean isFabricAccount = currentUser != null && currentUser.isFabricAccount();
      final boolean isFabricEnabled = PluginProperties.isFabricEnabled();
      // Takes the Fabric channel when either the build flag or the account says Fabric; labs is
      // chosen separately inside Channel.get.
      final boolean useFabricChannel = isFabricEnabled || isFabricAccount;
      final UpdateId.Channel channel = UpdateId.Channel.get(PluginProperties.isLabsEnabled(), useFabricChannel);
      final UpdateId updateId = UpdateId.create(channel, UpdateId.Platform.ECLIPSE);

      return new EclipseUpdateFinder(CrashlyticsAdtPlugin.this._ide, updateId);
    }
  }

  /**
   * Walks workspace → root → location and returns null at the first missing link.
   */
  private File getRoot(IWorkspace workspace)
  {
		File rtn = null;
		if (workspace != null)
		{
			IWorkspaceRoot root = workspace.getRoot();
			if (root != null)
			{
				IPath location = root.getLocation();
				if (location != null)
				{
					rtn = location.toFile();
				}
			}
		}
		return rtn;
	}

	public static boolean isDebugMode()
	{
		return debugMode;
	}

	@Override
	public synchronized void stop(BundleContext context) throws Exception
	{
		// Failing to remove the listener because of IllegalStateException is ignored; other
		// teardown errors are logged; the finally block always clears the singleton and calls
		// super.stop.
		try
		{
			try
			{
				log("Stopping " + CRASHLYTICS_TOOL_ID);

				// Removed first so that no resource event can reach _ide once it is disposed.
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
			}
			catch (IllegalStateException ise)
			{
				// No op
			}

			try
			{
				// An exception from any step here skips the rest, including stopCrashlytics, and
				// is logged as an error.
				_pluginSupport.stopPlugin();

				if (_projectAssemblyListener != null)
				{
					_projectAssemblyListener.dispose();
				}

				if (_ide != null)
				{
					_ide.dispose();
				}

        Crashlytics.stopCrashlytics();
			}
			catch (Exception e)
			{
				log(IStatus.ERROR, "Exception shutting down plugin " + CRASHLYTICS_TOOL_ID, e);
			}
		}
		finally
		{
			plugin = null;
			super.stop(context);
		}
	}

	public EclipseIde getEclipseIde()
	{
		return _ide;
	}

  	public ProjectAssemblyListener getAssemblyListener()
  	{
  		return _projectAssemblyListener;
  	}

  private EclipseIde _ide;
  private Preferences _prefs;
  private AndroidPluginSupport _pluginSupport;
  private ProjectAssemblyListener _projectAssemblyListener;

  /**
   * Handles the result of token authentication; a failure is passed on as a null user, which
   * clears the stored credentials so the next start does not try the same token again.
   */
  private final WebApi.ApiCallback _apiCallback = new WebApi.ApiCallbackAdapter()
  {
    public void onAuthenticateException(WebApi api, Exception exception)
    {
      log(IStatus.ERROR, "Error authenticating user", exception);
      onAuthenticated(api, null);
    }

    public void onAuthenticated(WebApi api, User user)
    {
      if(user == null){
        log("User set to null");
        _prefs.remove(PREF_EMAIL);
        _prefs.remove(PREF_USERNAME);
        _prefs.remove(PREF_USER_TOKEN);
      }
      else{
        log("Authenticated user " + user.getEmail());
        _prefs.put(PREF_EMAIL, user.getEmail());
        _prefs.put(PREF_USERNAME, user.getName());
        // Saved so that the next start can call asyncAuthenticateWithToken without prompting.
        _prefs.put(PREF_USER_TOKEN, user.getToken().token);
      }

      // Store the email that could potentially crash
      if (user != null)
      {
        // Attached to crash reports only when a user is present; a logout leaves the earlier value
        // in place.
        Crashlytics.setString("UserEmail", user.getEmail());
      }
    }
  };

  public static CrashlyticsAdtPlugin getDefault()
  {
    return plugin;
  }

  public void startUploadingDeobfuscationFiles(long checkPeriodMs) {
    _pluginSupport.startUploadingDeobfuscationFiles(_ide, checkPeriodMs);
  }

  /**
   * PRE_DELETE events carry the project being deleted and no delta; the change and build events
   * carry a delta that is walked with a visitor. Exceptions are logged and never reach the
   * workspace.
   */
  private IResourceChangeListener resourceChangeListener =
      new IResourceChangeListener()
      {
        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
          IResource res = event.getResource();
          try
          {
            // The event type is tested first, so res, which Eclipse leaves null for change and
            // build events, is only used for PRE_DELETE.
            if ((event.getType() == IResourceChangeEvent.PRE_DELETE)
                && (res.getType() == IResource.PROJECT))
            {

              IProject proj = (IProject) res;
              if (EclipseIde.isWatchable(proj))
              {
                // Refreshes the project list only when the project being deleted is one the IDE
                // watches.
                _ide.updateProjects();
              }
            }
            else if ((event.getType() == IResourceChangeEvent.POST_CHANGE))
            {
              IResourceDelta delta = event.getDelta();
              delta.accept(new ProjectVisitor());
            }
            else if ((event.getType() == IResourceChangeEvent.POST_BUILD))
            {
              IResourceDelta delta = event.getDelta();
              delta.accept(new PostBuildProjectVisitor());
            }
            else if ((event.getType() == IResourceChangeEvent.PRE_BUILD))
            {
              IResourceDelta delta = event.getDelta();
              delta.accept(new PreBuildProjectVisitor());
            }
          }
          catch (CoreException ce)
          {
            DeveloperTools.logE("CoreException in resourceChanged", ce);
          }
          catch (Exception e)
          {
            DeveloperTools.logE("Crashlytics could not react to resource change", e);
          }
        }
      };

    /**
     * Calls preBuild for every project in the delta; like the other visitors, it never descends
     * below project level.
     */
    private class PreBuildProjectVisitor extends ProjectAdaptor
    {

      @Override
      public boolean visitProject(IProject project, IResourceDelta delta)
      {
        _projectAssemblyListener.preBuild(project);
        return true;
      }

    }

    /**
     * Calls postBuild for every project in the delta.
     */
    private class PostBuildProjectVisitor extends ProjectAdaptor
    {

      @Override
      public boolean visitProject(IProject project, IResourceDelta delta)
      {
        _projectAssemblyListener.postBuild(project);
        return true;
      }

    }

    class ProjectVisitor extends ProjectAdaptor
    {

      @Override
      public boolean visitProject(IProject proj, IResourceDelta delta)
      {
        // Eclipse's change flags for this project; 0 means no flags are set.
        int flags = delta.getFlags();

        // Open projects that are not watchable are skipped; closed projects go on to the flag
        // checks without a watchability test.
        if (proj.isOpen())
        {
          if (EclipseIde.isWatchable(proj) == false)
          {
            return false;
          }
        }

        // A move or rename and an open-state change, which includes closing, each trigger one
        // updateProjects; MOVED_FROM is tested first, so a delta with both flags refreshes only
        // once.
        if (flags > 0)
        {
          // project was moved or renamed
          if ((flags & IResourceDelta.MOVED_FROM) != 0)
          {
            _ide.updateProjects();
          }
          // project has been opened
          else if ((flags & IResourceDelta.OPEN) != 0)
          {
            _ide.updateProjects();
          }
        }
        return true;
      }

    }

    /**
     * Lets the delta walk go from the workspace root into projects, hands each project to
     * visitProject and returns false for every other resource, so files and folders are never
     * visited.
     */
    abstract class ProjectAdaptor implements IResourceDeltaVisitor
    {
      @Override
      public boolean visit(IResourceDelta delta)
      {
        IResource res = delta.getResource();
        if (res.getType() == IResource.ROOT)
        {
          return true;
        }
        if (res.getType() == IResource.PROJECT)
        {
          return visitProject((IProject) res, delta);
        }
        return false;
      }

      public abstract boolean visitProject(IProject res, IResourceDelta delta);
    }

    /**
     * Logged at OK level, which log maps to debug.
     */
    public static void log(String message)
    {
      log(IStatus.OK, message, null);
    }


    /**
     * ERROR and WARNING pass the throwable on; INFO and all other levels, including OK and CANCEL,
     * log the message only and drop thr.
     */
    public static void log(int logLevel, String message, Throwable thr)
    {
      if(logLevel == IStatus.ERROR){
        DeveloperTools.logE(message, thr);
      } else if(logLevel == IStatus.WARNING){
        DeveloperTools.logW(message, thr);
      } else if(logLevel == IStatus.INFO){
        DeveloperTools.logI(message);
      } else{
        DeveloperTools.logD(message);
      }
    }

    /**
     * OK-level messages, and every message when the plugin or its log is unavailable, go to the
     * console (stderr for ERROR, stdout otherwise); all other levels go to the Eclipse log.
     */
    private static void logAdt(int logLevel, String message, Throwable thr)
    {
      if (debugMode && thr != null)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.append(thr.toString() + "\n");
        pw.append(thr.getMessage() + "\n");
        thr.printStackTrace(pw);

        message += "\nStack trace:\n" + sw.toString();
      }
      CrashlyticsAdtPlugin logPlugin = CrashlyticsAdtPlugin.getDefault();
      ILog pluginLogger = null;
      // A NullPointerException from getLog leaves pluginLogger null, so the message falls back to
      // the console.
      try {
    	  pluginLogger = logPlugin == null ? null : logPlugin.getLog();
      }
      catch (NullPointerException ne) {
    	  // Ignore and fall back to console output
      }

      if (logLevel != IStatus.OK && pluginLogger != null)
      {
        pluginLogger.log(new Status(logLevel, CRASHLYTICS_TOOL_ID, message));
      }
      else
      {
        if (logLevel == IStatus.ERROR)
          System.err.println(message);
        else
          System.out.println(message);
      }
    }

    /**
     * The bridge installed at start: each DeveloperTools level is mapped to an IStatus level and
     * passed to logAdt.
     */
    private final CrashlyticsLogger _devToolsLogger = new CrashlyticsLogger()
    {
      public void logW(String message, Throwable thr)
      {
        logAdt(IStatus.WARNING, message, thr);
      }

      public void logI(String message)
      {
        logAdt(IStatus.INFO, message, null);
      }

      public void logE(String message, Throwable thr)
      {
        logAdt(IStatus.ERROR, message, thr);
      }

      public void logD(String message)
      {
        logAdt(IStatus.OK, message, null);
      }
    };

    /**
     * True exactly when the given instance is non-null; it does not check whether the bundle is
     * running.
     */
    public static boolean isActive(CrashlyticsAdtPlugin plugin)
    {
      if (plugin != null) {
        return true;
      }
      return false;
    }
}
