package com.crashlytics.tools.android.onboard;

import java.util.Collection;

/**
 * Something that changes a project, with how urgent the change is.
 */
public interface HasChange {

    /**
     * Ordered from least to most urgent, so the highest of several changes decides.
     */
    public enum ChangePriority {
        NONE,
        NEW,
        UPDATE,
        FORCED_UPGRADE;

        /**
         * The most urgent priority among the changes, NONE for no changes.
         */
        public static ChangePriority getMax(Collection<? extends HasChange> changes) {
            // Starts at NONE, so an empty collection gives NONE.
            ChangePriority max = NONE;
            for (HasChange change : changes) {
                // Enum compareTo uses declaration order, so reordering the constants changes which
                // priority wins; NEW and UPDATE give UPDATE.
                if (change.getPriority().compareTo(max) > 0) {
                    max = change.getPriority();
                }
            }
            return max;
        }
    }

    ChangePriority getPriority();
}
