package com.crashlytics.tools.android.onboard;

/**
 * The state of a kit in a project, shown beside the kit in the kit list.
 */
public enum KitStatus {
    DETECTING,
    NEW,
    PENDING,
    INSTALLED,
    UPDATE,
    REQUIRES_UPGRADE;

    /**
     * An upgrade or update wins over everything else. Otherwise a kit the backend has seen is
     * installed; one the project is already set up for, but that the backend has not seen yet, is
     * pending.
     *
     * @param installed whether the backend reports the kit for the project's app
     */
    public static KitStatus getStatus(boolean installed, RequiresChanges requiresChanges) {
        // A null requiresChanges throws NullPointerException here.
        switch (requiresChanges) {
            case CHECKING:
                return DETECTING;
            case UPGRADE:
                return REQUIRES_UPGRADE;
            case UPDATE:
                return UPDATE;
            case NO:
                return installed ? INSTALLED : PENDING;
            // For any other value, installed still wins; otherwise the kit is NEW.
            default:
                return installed ? INSTALLED : NEW;
        }
    }
}
