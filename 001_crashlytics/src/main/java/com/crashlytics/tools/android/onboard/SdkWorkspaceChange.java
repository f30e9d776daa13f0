package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.SDKManager;

/**
 * Makes sure an SDK for the API key is in the SDK manager's cache, downloading it when it is not.
 * Subclasses then place the cached SDK into the project.
 */
public class SdkWorkspaceChange implements WorkspaceChange {
    /**
     * Pause between a download request and the next check.
     */
    private static final long RETRY_DELAY_MILLIS = 1000;

    protected final String _apiKeyToOnboard;
    private final SDKManager _sdkManager;

    public SdkWorkspaceChange(String apiKeyToOnboard, SDKManager sdkManager) {
        _apiKeyToOnboard = apiKeyToOnboard;
        _sdkManager = sdkManager;
    }

    protected SDKManager getSdkManager() {
        return _sdkManager;
    }

    /**
     * Blocks until an SDK is available for the API key; each failed check asks the SDK manager to
     * refresh its cache, waits a second and checks again.
     */
    @Override
    public void applyChange() throws OnboardException {
        try {
            // There is no limit on attempts: the loop ends only when the SDK is available, the
            // sleep is interrupted, or a call throws.
            while (!_sdkManager.isSdkAvailable(_apiKeyToOnboard)) {
                DeveloperTools.logD("An SDK is not available for API key " + _apiKeyToOnboard
                        + ". Requesting a download and retrying.");
                _sdkManager.updateCachedSDK(DeveloperTools.getWebApi(), _apiKeyToOnboard);
                // Waits 1000 ms after each download request before checking again.
                Thread.sleep(RETRY_DELAY_MILLIS);
            }
            DeveloperTools.logD("An SDK is available for API key " + _apiKeyToOnboard
                    + ". Proceeding with onboarding.");
        } catch (InterruptedException e) {
            throw new OnboardException("Crashlytics was interrupted while waiting for an SDK to be available.", e);
        } catch (Exception e) {
            throw new OnboardException("Crashlytics encountered an error while ensuring an SDK is present.", e);
        }
    }
}
