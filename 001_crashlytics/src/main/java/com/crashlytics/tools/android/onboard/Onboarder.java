package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Onboarder, as the name implies, attempts to onboard the developer by
 * providing the workspace and code changes needed.
 */
abstract public class Onboarder {

    /**
     * Returns a list of workspace changes (i.e. folders to create).
     */
    public abstract List<WorkspaceChange> getWorkspaceChanges();

    /**
     * Returns a list of file changes (i.e. new files, edits).
     */
    public abstract List<CodeChange> getCodeChanges() throws OnboardException;

    /**
     * Returns a list of directions for manual changes
     */
    public abstract List<CodeChange> getCodeChangeDirections() throws OnboardException;

    /**
     * Used to indicate if all of the changes for this Onboarder are empty already.
     * 
     * Note: Only returns true if the provided onboarder is present AND all of the 
     * code changes are empty.
     */
    public static boolean allEmpty(Optional<Onboarder> onboarder) {
    	// An absent onboarder counts as not empty, so callers never treat a missing onboarder as
    	// needing no changes.
    	if(onboarder.isPresent() == false){
    		return false;
    	}
        try {
            // Iterables.all is true for an empty list, so an onboarder with no code changes counts
            // as all empty.
            return Iterables.all(onboarder.get().getCodeChanges(),
                                 new Predicate<CodeChange>() {
                                     @Override
                                     public boolean apply(CodeChange codeChange) {
                                         return codeChange.isEmpty();
                                     }
                                 });
        } catch (OnboardException e) {
            // A failure to compute changes is logged and reported as not empty, the same answer as
            // for an absent onboarder.
            DeveloperTools.logE("Crashlytics couldn't fetch code changes", e);
            return false;
        }
    }
}
