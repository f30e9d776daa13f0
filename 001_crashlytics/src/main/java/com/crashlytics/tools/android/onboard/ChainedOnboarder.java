/*
 * Builds each of its three change lists by asking every onboarder for its list in turn and
 * appending the results to a new LinkedList, so every call returns a fresh list. An
 * OnboardException from any onboarder ends the code-change or direction list at that point and
 * reaches the caller.
 */
package com.crashlytics.tools.android.onboard;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Joins several onboarders into one; each list holds the changes of the onboarders in the order
 * they were given.
 */
public class ChainedOnboarder extends Onboarder {
    private final List<Onboarder> _onboarders;

    public ChainedOnboarder(Onboarder... onboarders) {
        // Arrays.asList wraps the varargs array, so the list has a fixed size and is backed by
        // that array.
        this(Arrays.asList(onboarders));
    }

    public ChainedOnboarder(List<Onboarder> onboarders) {
        // The list is kept as given, not copied, so any onboarders added to it or removed from it
        // later are used on the next call.
        _onboarders = onboarders;
    }

    @Override
    public List<WorkspaceChange> getWorkspaceChanges() {
        List<WorkspaceChange> changes = new LinkedList<WorkspaceChange>();
        for (Onboarder onboarder : _onboarders) {
            changes.addAll(onboarder.getWorkspaceChanges());
        }
        return changes;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        List<CodeChange> changes = new LinkedList<CodeChange>();
        for (Onboarder onboarder : _onboarders) {
            changes.addAll(onboarder.getCodeChanges());
        }
        return changes;
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        List<CodeChange> changes = new LinkedList<CodeChange>();
        for (Onboarder onboarder : _onboarders) {
            changes.addAll(onboarder.getCodeChangeDirections());
        }
        return changes;
    }
}
