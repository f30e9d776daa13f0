/*
 * Lets a tester row expand only when the tester has at least one device.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Tester;

public class TesterExpandableListModel extends SimpleExpandableListModel<Tester> {
	@Override
	public boolean isExpandable(int index) {
		return !itemAt(index).devices.isEmpty();
	}
}
