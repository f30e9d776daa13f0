/*
 * Marker type with no members, passed to launch listeners.
 */
package com.crashlytics.tools.ide;

public interface ProjectLaunchEvent {

}
