/*
 * Shared Android IDE logic built on one required data directory, the global web API and a single
 * kit service. The constructor derives the preferences and download folders from that directory,
 * and the SDK manager is created lazily under a lock on first use. updateThenRefreshSDKs is the
 * main workflow: it refreshes the cached SDK for every organization, then, for each loaded project
 * that has an API key, optionally starts a kit refresh, copies the cached SDK into the project and
 * fetches release notes when kits are outdated. findPlatformUpdate and downloadSoftware form a
 * two-step path for finding and fetching a plugin update.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitApi;
import com.crashlytics.api.Organization;
import com.crashlytics.api.Software;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.api.storage.preferences.PreferencesStorageFactory;
import com.crashlytics.tools.android.DefaultSDKManager;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PersistedSDK;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.ThreadedSDKManager;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.FabricPropertiesBuilder;
import com.crashlytics.tools.ide.AbstractIde;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.kit.DefaultKitService;
import com.crashlytics.tools.ide.kit.InMemoryCachingProvider;
import com.crashlytics.tools.ide.kit.KitProvider;
import com.crashlytics.tools.ide.kit.ProjectUpdateChecker;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * createAndroidProject, getProjectCrashlyticsSDK and refreshKits are called here but not defined
 * in this class, so concrete subclasses must provide them.
 */
public abstract class AbstractAndroidIde<T extends IdeProject> extends AbstractIde<T> implements AndroidIde<T>,
        UpdateChecker {
    /**
     * Folder name, under the data directory, where the lazily created SDK manager keeps its SDKs.
     */
    private static final String DEFAULT_SDK_DIRECTORY = ".sdks";

    private final PreferencesStorage _preferencesStorage;
    private final File _preferencesDir;
    protected final File _dataDir;
    private final File _downloadDir;
    private final KitAccountApi _accountApi;

    /**
     * Protected and non-final; dispose() calls shutdown() on whatever instance this holds at that
     * moment.
     */
    protected ExecutorCachingDataService _dataService;
    private final KitProvider _kitProvider;

    /**
     * Stays null until the first getSdkManager call succeeds; dispose() disposes it only if it was
     * ever created.
     */
    private SDKManager _sdkManager;
    /**
     * Guards creation of _sdkManager so that concurrent first callers build just one instance.
     */
    private final ReentrantLock _sdkCreationLock = new ReentrantLock();
    /**
     * Optional delegate for checkForUpdatesImmediately; while it is null that call does nothing.
     */
    private UpdateChecker _updater = null;

    /**
     * The kit provider, getLatestKit and each ProjectUpdateChecker all wrap this one instance, so
     * they query the same kit API.
     */
    private final DefaultKitService _kitService;

    /**
     * Precondition: dataDir must already be a directory, or IllegalArgumentException is thrown.
     * The preferences and download folders are only paths here; downloadSoftware creates the
     * download folder when it needs it.
     */
    public AbstractAndroidIde(File dataDir, ReleaseNotesManager releaseNotesManager, KitApi kitApi,
            KitAccountApi accountApi) {
        super(releaseNotesManager);

        if (!dataDir.isDirectory()) {
            throw new IllegalArgumentException("Data directory does not exist: " + dataDir);
        }

        this._dataDir = dataDir;
        this._preferencesDir = new File(_dataDir, "preferences");
        this._downloadDir = new File(_dataDir, ".download_temp");
        this._preferencesStorage = PreferencesStorageFactory.createPreferencesStorageFor(_preferencesDir);

        this._kitService = new DefaultKitService(kitApi);
        this._accountApi = accountApi;
        this._kitProvider = new InMemoryCachingProvider(_kitService, OnboardingConstants.getEnabledKits());
        // The data service wraps the global web API; dispose() shuts it down.
        this._dataService = new ExecutorCachingDataService(DeveloperTools.getWebApi());
    }

    protected File getDataDir() {
        return _dataDir;
    }

    @Override
    public PreferencesStorage getPreferencesStorage() {
        return _preferencesStorage;
    }

    @Override
    public ListenableFuture<Preferences> loadPreferencesFor(App app) {
        return getPreferencesStorage().loadPreferencesNamed(getPreferencesNameFor(app));
    }

    @Override
    public Preferences blockingLoadPreferencesFor(App app) throws ExecutionException, InterruptedException {
        return getPreferencesStorage().blockingLoadPreferencesNamed(getPreferencesNameFor(app));
    }

    @Override
    public void commitPreferences(Preferences preferences, String comments) {
        getPreferencesStorage().commitPreferences(preferences, comments);
    }

    /**
     * Preferences are keyed per app by id. For example, an app with id 42 maps to "app-42", so
     * every load and commit for that app uses the same entry.
     */
    protected String getPreferencesNameFor(App app) {
        return "app-" + app.getId();
    }

    @Override
    public void dispose() {
        if (_sdkManager != null) {
            _sdkManager.dispose();
        }
        _dataService.shutdown();
    }

    /**
     * Returns null, after logging a warning, when the project cannot be read as an Android
     * project. Otherwise it delegates to the static overload.
     */
    @Override
    public String getApiKey(T project) {
        AndroidProject anProj;
        try {
            anProj = createAndroidProject(project);
        } catch (IOException e) {
            DeveloperTools.logW("Could not get key for project " + project.getName(), e);
            return null;
        }
        return getApiKey(anProj);
    }

    public static String getApiKey(AndroidProject anProj) {
        String key = null;
        if (anProj != null) {
            key = anProj.getApiKey();
            if (key != null && key.startsWith("@string")) {
                DeveloperTools.logD("API Key cannot be declared as " + key + ". Must be a literal string");
            } else if (key == null) {
                DeveloperTools.logD("Crashlytics found an Android project with no Crashlytics API Key");
            }
        } else {
            DeveloperTools.logD("Crashlytics could not get API Key because the project was not recognized as an Android project.");
        }
        return key;
    }

    /**
     * Double-checked lazy creation. The unlocked null test skips the lock once the manager exists,
     * and the second test inside the lock stops a thread that waited from building another one. If
     * construction throws, the error is logged, null is returned, and the next call tries again.
     */
    protected final SDKManager getSdkManager() {
        if (_sdkManager == null) {
            _sdkCreationLock.lock();
            try {
                if (_sdkManager == null) {
                    File sdksDir = new File(getDataDir(), DEFAULT_SDK_DIRECTORY);
                    SDKManager delegate = new DefaultSDKManager(sdksDir, getReleaseNotesManager());
                    // The default manager works in the .sdks folder; callers use the threaded
                    // wrapper built around it.
                    _sdkManager = new ThreadedSDKManager(delegate);
                }
            } catch (Exception e) {
                DeveloperTools.logE("Problem initializing default SDK.", e);
            } finally {
                _sdkCreationLock.unlock();
            }
        }
        return _sdkManager;
    }

    /**
     * Updates the cached SDK for each known organization, then goes through each loaded project
     * refreshing its Crashlytics SDK and kits.
     * 
     * @return A future of the results of all kit refreshes that were started.
     */
    @Override
    public ListenableFuture<List<Boolean>> updateThenRefreshSDKs(boolean refreshKits) {
        DeveloperTools.logD("Crashlytics is starting to refresh SDKs for all known organizations.");
        SDKManager sdkManager = getSdkManager();
        WebApi webApi = DeveloperTools.getWebApi();
        try {
            // Failures are caught per organization key, so one bad key does not stop the rest. If
            // listing the organizations fails, SDK caching is skipped entirely, but the project
            // pass below still runs.
            for (Organization org : webApi.getOrgs(false)) {
                String apiKey = org.getApiKey();
                try {
                    sdkManager.updateCachedSDK(webApi, apiKey);
                } catch (Exception e) {
                    DeveloperTools.logE("Crashlytics had a problem updating the SDK for api key: " + apiKey, e);
                }
            }
        } catch (Exception e) {
            DeveloperTools.logE("Crashlytics had a problem getting the list of organizations.", e);
        }

        // Built once per call and reused for every project in the loop.
        ProjectUpdateChecker updateChecker = new ProjectUpdateChecker(_kitService, OnboardingConstants.getEnabledKits());
        List<ListenableFuture<Boolean>> refreshRequests = new LinkedList<ListenableFuture<Boolean>>();
        for (T project : getProjects()) {
            String projectApiKey = getApiKey(project);
            // Projects without an API key are skipped completely: no kit refresh, no SDK copy and
            // no release-note download.
            if (projectApiKey != null) {
                if (refreshKits) {
                    refreshRequests.add(refreshKits(project, false));
                }

                // Runs synchronously, unlike the kit refresh future queued above, so the SDK copy
                // finishes before the update check begins.
                refreshSdkInProject(project);

                List<Pair<Kit, String>> kitsNeedingUpdate = updateChecker.fetchKitsNeedingUpdate(project);
                DeveloperTools.logD("Checking for updates for: " + project.getName() + " Available:"
                        + !kitsNeedingUpdate.isEmpty());
                // Plugin release notes are downloaded once for each project that has outdated
                // kits, after that project's kit notes. With two such projects they are downloaded
                // and committed twice.
                if (!kitsNeedingUpdate.isEmpty()) {
                    for (Pair<Kit, String> kitNeedingUpdate : kitsNeedingUpdate) {
                        getReleaseNotesManager().downloadKitReleaseNotes(kitNeedingUpdate.fst.getPackageName(),
                                kitNeedingUpdate.snd);
                    }
                    Optional<StageableReleaseNotes> releaseNotes = getReleaseNotesManager().downloadPluginReleaseNotes(
                            PluginProperties.isFabricEnabled());
                    if (releaseNotes.isPresent()) {
                        DeveloperTools.logD("Release notes successfully downloaded, comparing against current release notes.");
                        try {
                            releaseNotes.get().commit();
                        } catch (IOException e) {
                            DeveloperTools.logE("Crashlytics could not commit release notes.", e);
                        }
                    }
                }
            }
        }

        DeveloperTools.logD("Crashlytics completed refreshing SDKs for all known organizations.");
        // allAsList keeps the input order and fails as a whole if any single refresh fails. When
        // refreshKits is false, or no project has a key, it is an already-completed empty list.
        return Futures.allAsList(refreshRequests);
    }

    /**
     * Leaves projects without an existing SDK untouched. It logs rather than throws, so one
     * project's failure cannot stop the loop in updateThenRefreshSDKs.
     */
    private void refreshSdkInProject(T proj) {
        DeveloperTools.logD("Crashlytics is refreshing SDK in project: " + proj.getName());
        PersistedSDK sdkInProject = getProjectCrashlyticsSDK(proj);
        if (sdkInProject.exists()) {
            try {
                refreshSDK(proj, sdkInProject);
            } catch (Exception e) {
                DeveloperTools.logE("Crashlytics had a problem checking for SDK updates for " + proj.getName() + " at "
                        + sdkInProject, e);
            }
        }
    }

    /**
     * Copies the cached SDK for the project's key onto targetSdk. A true result is logged as an
     * update and false as no update, and the result is returned to the caller.
     */
    public boolean refreshSDK(T project, PersistedSDK targetSdk) throws IOException {
        String apiKey = getApiKey(project);
        boolean result = getSdkManager().copyCachedSDK(apiKey, targetSdk);
        if (result) {
            DeveloperTools.logD("Crashlytics updated the SDK for " + project.getName());
        } else {
            DeveloperTools.logD("Crashlytics found no updates to the SDK for " + project.getName());
        }
        return result;
    }

    @Override
    public Software findPlatformUpdate(String platform, String bundleId, String currentVersion) {
        DeveloperTools.logD("Crashlytics is looking for updates to " + bundleId + ", current version = " + currentVersion);
        String apiKey = null;
        WebApi api = DeveloperTools.getWebApi();
        User user = api.getCurrentUser();
        // Key selection order: the first organization of a signed-in user, then the first project
        // that has a key. A user with no organizations, or no signed-in user, falls through to the
        // projects. An authentication failure is only logged at debug level.
        if (user != null) {
            try {
                List<Organization> orgs = DeveloperTools.getWebApi().getOrgs(false);
                if (!orgs.isEmpty()) {
                    // just pick the first one
                    Organization defaultOrg = orgs.get(0);
                    apiKey = defaultOrg.getApiKey();
                }
            } catch (IOException e) {
                DeveloperTools.logW("Crashlytics had a problem getting an API Key for the current user.", e);
            } catch (AuthenticationException e) {
                DeveloperTools.logD("Crashlytics could not authenticate the user to find an API key, looking in projects instead.");
            }
        }
        // fall back to the first project that has an API key
        if (apiKey == null) {
            for (T proj : getProjects()) {
                apiKey = getApiKey(proj);
                if (apiKey != null) {
                    break;
                }
            }
        }

        // Returns null when no key is found; an IOException from the update query also ends in
        // null, via sw.
        if (apiKey == null) {
            DeveloperTools.logW("Crashlytics could not determine ab API Key for this user; could not check for plugin updates.",
                    null);
            return null;
        }
        Software sw = null;
        try {
            sw = api.getSoftwareIntegration(apiKey, platform, bundleId, currentVersion.toString());
        } catch (IOException e) {
            DeveloperTools.logW("Crashlytics had a problem querying for a software update.", e);
        }
        return sw;
    }

    /**
     * Matches apps by project id: the given project first, then each loaded project in order,
     * taking the first match each time. An IOException while listing apps yields null, while
     * AuthenticationException reaches the caller.
     */
    @Override
    public App getAppForProject(T ideProject) throws AuthenticationException {
        WebApi api = DeveloperTools.getWebApi();
        List<App> apps;
        try {
            apps = api.getApps(false);
        } catch (IOException e) {
            return null;
        }

        if (apps != null && apps.size() > 0) {
            if (ideProject != null) {
                List<App> matchingApps = App.getMatchingApps(ideProject.getId(), apps);
                if (matchingApps.size() > 0) { // there may be more than one app, just picking the first one for now
                    return matchingApps.get(0);
                }
            }
            for (T project : getProjects()) {
                List<App> matchingApps = App.getMatchingApps(project.getId(), apps);
                if (matchingApps.size() > 0) { // there may be more than one app, just picking the first one for now
                    return matchingApps.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Download the software update to the download directory, returns the downloaded File
     * if the download succeeded, returns null otherwise
     */
    @Override
    public File downloadSoftware(Software sw) throws IOException {
        // Empties the download folder before each download so that only the newest archive remains
        // there.
        if (_downloadDir.exists()) {
            for (File f : _downloadDir.listFiles()) {
                f.delete();
            }
        } else {
            _downloadDir.mkdirs();
        }
        // The archive is named from the bundle id and latest version. For example, bundle "a.b" at
        // version "1.2" becomes "a.b_1.2.zip".
        File destination = new File(_downloadDir, sw.getBundleId() + "_" + sw.getLatestVersion() + ".zip");
        DeveloperTools.logD("Downloading update from " + sw.getDownloadUrl() + " to " + destination.getAbsolutePath());
        // MalformedURLException is an IOException, so a bad URL is thrown to the caller instead of
        // returning null.
        URL downloadLink = new URL(sw.getDownloadUrl());
        if (DeveloperTools.getWebApi().downloadFile(downloadLink, destination)) {
            DeveloperTools.logD("Download complete to " + destination);
            return destination;
        } else {
            DeveloperTools.logE("Could not download update.", null);
        }
        return null;
    }

    @Override
    public DataService getDataService() {
        return _dataService;
    }

    /**
     * Finds the first project whose id equals the app's display bundle id, or returns absent when
     * none matches.
     */
    @Override
    public Optional<T> getProject(final App app) {
        return Iterables.tryFind(getProjects(), new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                return input.getId().equals(app.getBundleIdForDisplay());
            }
        });
    }

    /**
     * Rewrites the project's properties file with the token added. A failure to read the project
     * as an Android project surfaces as IOException.
     */
    @Override
    public void recordTwitterToken(KitAccount token, T ideProject) throws IOException {
        AndroidProject project = createAndroidProject(ideProject);
        File propertiesPath = project.getPropertiesPath();
        new FabricPropertiesBuilder(propertiesPath).addTwitterToken(token).write();
    }

    /**
     * Consults the kit service only when PluginProperties.isFabricEnabled() is true. Otherwise, or
     * when no latest version is known, it returns the same kit; if a version is found, it returns
     * a copy carrying that version.
     */
    protected Kit getLatestKit(Kit kit) {
        if (!PluginProperties.isFabricEnabled()) {
            return kit;
        }
        Optional<String> newestVersion = _kitService.getLatestVersion(kit);
        return newestVersion.isPresent() ? Kit.cloneWithVersion(kit, newestVersion.get()) : kit;
    }

    @Override
    public KitAccountApi getAccountApi() {
        return _accountApi;
    }

    @Override
    public void checkForUpdatesImmediately() {
        if (_updater != null) {
            _updater.checkForUpdatesImmediately();
        }
    }

    public void setUpdater(UpdateChecker updater) {
        this._updater = updater;
    }

    @Override
    public KitProvider getKitProvider() {
        return _kitProvider;
    }

}
