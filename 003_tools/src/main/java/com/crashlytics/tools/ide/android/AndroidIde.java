package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.Software;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.tools.android.PersistedSDK;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.ide.Ide;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.kit.KitProvider;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.filechooser.FileFilter;

/**
 * IDE operations the Android tooling relies on. Several methods return null rather than throwing
 * on failure; see each one.
 */
public interface AndroidIde<T extends IdeProject> extends Ide<T>, UpdateChecker {
    AndroidProject createAndroidProject(T project) throws IOException;

    DeobfuscationManager getDeobsManager(AndroidProject project);

    AndroidBuildHandler getBuildHandler(AndroidProject project);

    /**
     * Get the API Key for IdeProject
     */
    String getApiKey(T project);

    /**
     * Find an update of the given plugin for the given platform.
     * 
     * @return The downloadable Software if an update is available, null otherwise
     */
    Software findPlatformUpdate(String platform, String pluginName, String pluginVersion);

    /**
     * Download the given software, returns the File where the software was saved if successful or null
     * otherwise.
     * 
     * @param sw
     * @return The File if successful, null otherwise
     */
    File downloadSoftware(Software sw) throws IOException;

    /**
     * Returns the SDK location in the project; callers check exists() before use.
     */
    PersistedSDK getProjectCrashlyticsSDK(T project);

    /**
     * Performs SDK updates on the calling thread; the returned future covers only the kit
     * refreshes, and only when refreshKits is true.
     */
    ListenableFuture<List<Boolean>> updateThenRefreshSDKs(boolean refreshKits);

    /**
     * Returns null when the apps cannot be fetched or none match.
     */
    App getAppForProject(T ideProject) throws AuthenticationException;

    DataService getDataService();

    PreferencesStorage getPreferencesStorage();

    ListenableFuture<Preferences> loadPreferencesFor(App app);

    Preferences blockingLoadPreferencesFor(App app) throws ExecutionException, InterruptedException;

    void commitPreferences(Preferences preferencesToCommit, String commitComments);

    /**
     * The initial path is optional; an empty value leaves the starting location up to the
     * implementation.
     */
    File selectFile(Component parent, String title, FileFilter filter, Optional<String> initialPath);

    /**
     * Triggers a refresh of the kits of the given project
     */
    ListenableFuture<Boolean> refreshKits(T project, boolean retryOnAuthFailure);

    /**
     * Records the given token in the project's properties
     * 
     * @throws IOException
     */
    void recordTwitterToken(KitAccount token, T ideProject) throws IOException;

    /**
     * Checks for updates now
     */
    @Override
    void checkForUpdatesImmediately();

    KitProvider getKitProvider();

    KitAccountApi getAccountApi();
}
