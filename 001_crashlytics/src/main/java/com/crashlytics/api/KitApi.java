package com.crashlytics.api;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

/**
 * Interface to allow browsing the kits available, as well as getting release
 * artifacts.
 *
 */
public interface KitApi {
    /**
     * Represents the default URL for the Crashlytics kits API.
     */
    String DEFAULT_BASE_KIT_API_URL = "https://kits.crashlytics.com";

    /**
     * Each call returns absent when no result is available, and throws IOException on transport
     * failure.
     */
    Optional<KitDetail[]> getAvailableKits() throws IOException;

    Optional<KitDetail> getKitDetail(String kitId) throws IOException;

    Optional<KitRelease> getKitRelease(String kitId, String releaseName) throws IOException;

    /**
     * Returns whether the notes were written to outputFile.
     */
    boolean downloadKitReleaseNotes(String kitId, String releaseName, File outputFile) throws IOException;
}
