/*
 * Lets a release entry row expand only when that entry lists at least one device.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseEntry;

public class ReleaseEntryExpandableListModel extends SimpleExpandableListModel<ReleaseEntry> {
	@Override
	public boolean isExpandable(int index) {
		return !itemAt(index).devices.isEmpty();
	}
}
