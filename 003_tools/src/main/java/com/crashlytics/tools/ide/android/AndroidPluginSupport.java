package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.android.ApiKeyValidator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.ide.IdeProject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AndroidPluginSupport {

    private static final long SDK_UPDATER_STARTUP_DELAY_MS = 60 * 1000; // 60 seconds
    public static final long UPLOAD_DEOBS_STARTUP_DELAY_MS = 60 * 1000; // 60 seconds
    private static final long UPLOAD_DEOBS_RETRY_DELAY_MS = 30 * 1000; // 30 seconds

    /**
     * One hour between SDK update runs: 1000 ms × 60 × 60 = 3,600,000 ms.
     */
    private static final long CHECK_FOR_UPDATES_INTERVAL = 1000 * 60 * 60;

    private static final long WAIT_FOR_TERMINATION_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * A single thread, so update runs never overlap; with a fixed rate, a run that is late delays
     * the next instead of running alongside it.
     */
    private ScheduledExecutorService _sdkUpdateWorker = Executors.newSingleThreadScheduledExecutor();
    private Timer _uploadTimer = null;
    /**
     * Set on the first start, which makes later start calls no-ops.
     */
    private ScheduledFuture<?> _sdkUpdateFuture = null;

    public synchronized void stopPlugin() {
        DeveloperTools.logD("Shutting down SDK Updater...");
        if (_uploadTimer != null) {
            _uploadTimer.cancel();
            _uploadTimer = null;
        }
        // interrupt the recurring update
        _sdkUpdateWorker.shutdownNow();
        try {
            // wait up to 3 seconds for the current operation to finish
            _sdkUpdateWorker.awaitTermination(WAIT_FOR_TERMINATION_DELAY, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DeveloperTools.logD("Crashlytics interrupted the SDK updater to shutdown during an update.");
        }

    }

    /**
     * Only the first call schedules work; later calls, even with a different IDE, are ignored.
     */
    public synchronized void startSDKUpdateWorker(final AndroidIde ide) {
        if (_sdkUpdateFuture == null) {
            DeveloperTools.logD("Crashlytics is starting to update the SDK after waiting for "
                    + SDK_UPDATER_STARTUP_DELAY_MS + " ms.");
            _sdkUpdateFuture = _sdkUpdateWorker.scheduleAtFixedRate(new SDKUpdateBehavior(ide), SDK_UPDATER_STARTUP_DELAY_MS,
                    CHECK_FOR_UPDATES_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Run periodically by the SDK update worker; refreshes the SDKs and kits of the IDE's projects.
     */
    public class SDKUpdateBehavior implements Runnable {
        private final AndroidIde _ide;

        public SDKUpdateBehavior(AndroidIde ide) {
            this._ide = ide;
        }

        @Override
        public void run() {
            try {
                DeveloperTools.logD("Crashlytics is attempting to update the SDK.");
                _ide.updateThenRefreshSDKs(true);
            } catch (Exception e) {
                DeveloperTools.logE("Crashlytics couldn't update the SDK.", e);
            }
        }

    }

    /**
     * Does nothing while a timer is already set. delay is the wait before the first pass, for
     * example UPLOAD_DEOBS_STARTUP_DELAY_MS. Later passes start 30 s after the previous one began,
     * with fixed delay, so a slow pass pushes the next one back.
     */
    public synchronized void startUploadingDeobfuscationFiles(final AndroidIde ide, long delay) {
        if (_uploadTimer == null) {
            _uploadTimer = new Timer("Crashlytics Deobfuscation Uploader");

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    attemptDeobsUploadAndCancelTimer(ide);
                }

            };
            _uploadTimer.schedule(task, delay, UPLOAD_DEOBS_RETRY_DELAY_MS);
        }
    }

    /**
     * Upload cached deobfuscation files for all projects that we know of.<br>
     * Runs repeatedly via `_uploadTimer`; once every upload succeeds, the timer is cancelled.
     * If any upload fails, it is retried on the next run until it succeeds or the plugin is shut down.
     */
    private synchronized void attemptDeobsUploadAndCancelTimer(AndroidIde<IdeProject> ide) {
        // true if any project fails to process
        boolean runAgain = false;
        for (final IdeProject project : ide.getProjects()) {
            try {
                String apiKey = ide.getApiKey(project);
                // Projects whose key fails the format check are skipped without marking the pass
                // as failed.
                if (ApiKeyValidator.isValidApiKeyFormat(apiKey)) {
                    AndroidProject proj = ide.createAndroidProject(project);
                    DeobfuscationManager handler = ide.getDeobsManager(proj);
                    DeobsUploader uploader = new DeobsUploader(DeveloperTools.getWebApi());

                    // Projects with no cached files count as done for this pass.
                    if (handler.hasCachedDeobfuscationFiles()) {
                        boolean succeeded = uploader.uploadDeobfuscationFiles(handler, apiKey);
                        DeveloperTools.logD("Deobfuscation file upload " + (succeeded ? "succeeded" : "FAILED") + " for "
                                + project.getName());
                        runAgain = runAgain || !succeeded;
                    }
                }
            } catch (Exception e) {
                DeveloperTools.logW("Exception occurred while attempting to upload deobfuscation files for "
                        + project.getName(), e);
                // Any exception, including one from createAndroidProject, forces another pass.
                runAgain = true;
            }
        }
        // Timer allows cancelling from inside its own task; the current pass finishes and no
        // further passes run.
        if (!runAgain) {
            // every project is done, so stop the timer
            _uploadTimer.cancel();
            _uploadTimer = null;
        } else {
            DeveloperTools
                    .logD("Deobfuscation file(s) upload failed for at least one project, scheduling another attempt in 30 seconds.");
        }
    }

}
