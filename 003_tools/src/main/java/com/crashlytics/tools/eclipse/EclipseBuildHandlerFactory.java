/*
 * Decides, for each build of an Android project, whether its build event should be sent now or
 * held back, and builds a handler that carries that decision. Records are kept per manifest
 * package name in one shared map; each record holds the earliest time for the next send, the
 * builds counted since the last send, and the project's Twitter id at the last build. A send
 * happens when the interval has passed or the Twitter id has changed. Otherwise the build is only
 * counted.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EclipseBuildHandlerFactory {
    private static final long THIRTY_MINUTES_IN_MILLIS = TimeUnit.MINUTES
            .toMillis(30);

    /**
     * Immutable snapshot stored per package after each create call and replaced wholesale on the
     * next one.
     */
    public static class BuildEventsRecord {
        private final long _timeForNextSend;
        private final long _numBuildsSinceLastSend;
        private final Optional<String> _lastTwitterId;

        public BuildEventsRecord(long timeForNextSend,
                long numBuildsSinceLastSend,
                Optional<String> lastTwitterId) {
            _timeForNextSend = timeForNextSend;
            _numBuildsSinceLastSend = numBuildsSinceLastSend;
            _lastTwitterId = lastTwitterId;
        }

        public long getTimeForNextSend() {
            return _timeForNextSend;
        }

        public long getNumBuildsSinceLastSend() {
            return _numBuildsSinceLastSend;
        }

        public Optional<String> getLastTwitterId() {
            return _lastTwitterId;
        }
    }

    /**
     * Keyed by package name, so two projects with the same package share one send schedule; create
     * is synchronized because it reads and then replaces entries here.
     */
    private Map<String, BuildEventsRecord> _buildRecords = new HashMap<>();
    private long _timeBetweenSends;
    private WebApi _api;

    public EclipseBuildHandlerFactory(WebApi api) {
        this(THIRTY_MINUTES_IN_MILLIS, api);
    }

    public EclipseBuildHandlerFactory(long timeBetweenSends, WebApi api) {
        _timeBetweenSends = timeBetweenSends;
        _api = api;
    }

    public synchronized AndroidBuildHandler create(AndroidProject project) {
        if (project == null) {
            return null;
        }
        final String packageName = project.getManifestData().getPackageName();
        final BuildEventsRecord eventsRecord = _buildRecords.get(packageName);
        long eventCount;
        long nextSend;

        // A first build gets nextSend 0, so the time test below is false for any current clock
        // value and it is always sent.
        if (eventsRecord == null) {
            eventCount = 1;
            nextSend = 0;
        } else {
            eventCount = eventsRecord.getNumBuildsSinceLastSend() + 1;
            nextSend = eventsRecord.getTimeForNextSend();
        }

        final long now = System.currentTimeMillis();
        final long numEvents = eventCount;
        final boolean sendNow;

        // The && short-circuits, so eventsRecord is only dereferenced when nextSend came from an
        // existing record; a different Twitter id forces a send even inside the interval.
        if (now < nextSend
                && eventsRecord.getLastTwitterId().equals(
                        project.getTwitterId())) {
            sendNow = false;
        } else {
            sendNow = true;
            nextSend = now + _timeBetweenSends;
            // numEvents already holds the count including this build, so resetting here only
            // affects the stored record: with a 30-minute interval, builds at 0, 5 and 10 minutes
            // store counts 0, 1 and 2, and one at 31 minutes sends with numEvents 3.
            eventCount = 0;
        }

        _buildRecords.put(packageName, new BuildEventsRecord(nextSend,
                eventCount,
                project.getTwitterId()));
        return new EclipseAndroidBuildHandler(_api,
                project,
                sendNow,
                numEvents);
    }    
}
