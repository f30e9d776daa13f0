/*
 * Holds the current plugin release notes and the downloaded kit notes, and forwards update events
 * to registered listeners. Plugin notes created by downloadPluginReleaseNotes do not replace the
 * current ones directly. They replace them only when they report an update through the listener
 * callback. Listeners are stored in a copy-on-write list, so each notification loop iterates over
 * a snapshot.
 */
package com.crashlytics.tools.android;

import com.google.common.base.Optional;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReleaseNotesManager implements ReleaseNotesListener {

    private final ReleaseNotesFactory _releaseNotesFactory;
    private final List<ReleaseNotesListener> _releaseNotesListeners = new CopyOnWriteArrayList<>();
    private StageableReleaseNotes _pluginReleaseNotes;
    private Map<String, ReleaseNotes> _kitReleaseNotes = new ConcurrentHashMap<>();

    public ReleaseNotesManager(final ReleaseNotesFactory factory, final StageableReleaseNotes releaseNotes) {
        _releaseNotesFactory = factory;
        _pluginReleaseNotes = releaseNotes;
    }

    public Optional<StageableReleaseNotes> downloadPluginReleaseNotes(boolean isFabricNotes) {
        final StageableReleaseNotes releaseNotes = _releaseNotesFactory.createPluginReleaseNotes(isFabricNotes);

        // Only the variant that matches isFabricEnabled is wired to the manager, so the other
        // variant's updates never replace _pluginReleaseNotes.
        if (PluginProperties.isFabricEnabled() == isFabricNotes ) {
            // only set the manager as the listener for the plugin to be managed version
            releaseNotes.setListener(this);
        }

        return releaseNotes.download() ? Optional.of(releaseNotes) : Optional.<StageableReleaseNotes>absent();
    }

    public Optional<ReleaseNotes> downloadKitReleaseNotes(final String packageName, final String version) {
        final ReleaseNotes kitReleaseNotes = _releaseNotesFactory.createKitReleaseNotes(packageName, version);

        // Kit notes are stored only after a successful download; a later download for the same
        // package replaces the earlier entry.
        if (kitReleaseNotes.download()) {
            _kitReleaseNotes.put(packageName, kitReleaseNotes);

            return Optional.of(kitReleaseNotes);
        }

        return Optional.absent();
    }

    public synchronized StageableReleaseNotes getReleaseNotes() {
        return _pluginReleaseNotes;
    }

    /**
     * Builds a new merged view on each call from the current plugin notes and the kit map's
     * values.
     */
    public synchronized StageableReleaseNotes getKitAndPluginReleaseNotes() {
        return new MergedReleaseNotes(_pluginReleaseNotes, _kitReleaseNotes.values());
    }

    public void addReleaseNotesListener(final ReleaseNotesListener listener) {
        if (listener != null) {
            _releaseNotesListeners.add(listener);
        }
    }

    public void removeReleaseNotesListener(final ReleaseNotesListener listener) {
        if (listener != null) {
            _releaseNotesListeners.remove(listener);
        }
    }

    /**
     * Should be called after listeners are registered; otherwise the event for an already pending
     * update reaches no one.
     */
    public void notifyAboutInitialReleaseNotesAvailability() {
        if (_pluginReleaseNotes.isUpdated()) {
            releaseNotesUpdated(_pluginReleaseNotes);
        }
    }

    @Override
    public synchronized void releaseNotesUpdated(StageableReleaseNotes notes) {
        _pluginReleaseNotes = notes;
        for(ReleaseNotesListener l :  _releaseNotesListeners) {
            l.releaseNotesUpdated(notes);
        }
    }

    @Override
    public void releaseNotesCleared(StageableReleaseNotes notes) {
        for(ReleaseNotesListener l :  _releaseNotesListeners) {
            l.releaseNotesCleared(notes);
        }
    }
}
