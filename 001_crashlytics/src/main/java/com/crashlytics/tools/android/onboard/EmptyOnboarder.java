package com.crashlytics.tools.android.onboard;

import java.util.Collections;
import java.util.List;

/**
 * An onboarder with no changes of any kind; subclasses override only the lists they fill.
 */
public class EmptyOnboarder extends Onboarder {

    @Override
    public List<WorkspaceChange> getWorkspaceChanges() {
        // Collections.emptyList is immutable, so callers that add to a returned list must copy it
        // first.
        return Collections.emptyList();
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        return Collections.emptyList();
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        return Collections.emptyList();
    }
}
