/*
 * Shows one tester's entry for a release as a collapsible row, with a devices panel that expands
 * under a ReleaseEntryPanel header, and lets the user flip that tester's access. A toggle from the
 * devices panel starts a worker thread. That thread sends the opposite of the current access state
 * to the web API, refetches the release, takes the entry with the same invitation id and refreshes
 * both panels on the Swing event thread. Whatever happens, the devices panel is then told the
 * toggle finished.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseEntry;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.DeveloperTools;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ExpandableReleaseEntryComponent extends ExpandableTestersComponent implements DevicesPanelListener
{
	private final ReleaseEntryPanel _releaseEntryPanel;
	private final DevicesPanel _devicesPanel;
	private final ReleaseSummary _releaseSummary;
	private final String _apiKey;
	private final String _appPackageName;

	/**
	 * Not final because a successful permission change replaces it with the refetched entry, which
	 * then supplies the tester id and access state for the next toggle.
	 */
	private ReleaseEntry _releaseEntry;

	public ExpandableReleaseEntryComponent(String apiKey, String appPackageName, ReleaseSummary releaseSummary, ReleaseEntry releaseEntry)
	{
		_apiKey = apiKey;
		_appPackageName = appPackageName;
		_releaseSummary = releaseSummary;
		_releaseEntry = releaseEntry;
		_releaseEntryPanel = new ReleaseEntryPanel(releaseEntry);
		_releaseEntryPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				_releaseEntryPanel.setExpanded(!_releaseEntryPanel.isExpanded());
				fireExpansionChangeRequested();
			}
		});
		_devicesPanel = new DevicesPanel(releaseEntry.devices, true, releaseEntry);
		// Registering here routes each permissionToggled call from the devices panel into
		// asyncUpdatePermission.
		_devicesPanel.addDevicesPanelListener(this);
		setLayout(new BorderLayout());
		setBorder(new RowBorder());
		add(_releaseEntryPanel, BorderLayout.CENTER);
		add(_devicesPanel, BorderLayout.SOUTH);
		setExpansionRatio(0);
	}

	// --- ExpandableComponent implementation -------------------------------------

	@Override
	protected JComponent getExpansionComponent() {
		return _devicesPanel;
	}

	@Override
	protected int getExpansionPreferredHeight() {
		return _devicesPanel.getPreferredHeight();
	}

	// --- DevicesPanelListener implementation ------------------------------------

	@Override
	public void permissionToggled(Person releaseEntry)
	{
		asyncUpdatePermission();
	}

	private void asyncUpdatePermission()
	{
		// The web calls run on a separate named thread so the Swing event thread is not blocked
		// while the server responds.
		new Thread(new Runnable() {
			public void run() { updatePermission(); }
			}, "Crashlytics Tester Permission Updater").start();
	}

	private void updatePermission()
	{
		WebApi webApi = DeveloperTools.getWebApi();

		try {
			// Requests the opposite of the entry's current state, so an enabled entry gets
			// DISABLE; only this tester's id is sent, and the two other lists are left empty.
			boolean success = webApi.updateAccess(_apiKey, _appPackageName,
					_releaseSummary.displayVersion, _releaseSummary.buildVersion,
					WebApi.PLATFORM_ANDROID, Collections.<String>emptyList(), Collections.<String>emptyList(),
					Collections.singletonList(_releaseEntry.testerId),
					_releaseEntry.isAccessEnabled() ? WebApi.AccessChange.DISABLE : WebApi.AccessChange.ENABLE, false);

			if (success) {
				// The release is fetched again so the row shows the status the server now reports.
				Release release = webApi.getRelease(_apiKey, _appPackageName,
					_releaseSummary.displayVersion, _releaseSummary.buildVersion,
					WebApi.PLATFORM_ANDROID);

				ReleaseEntry updatedEntry = findMatchingEntryOrNull(_releaseEntry, release.entries);
				if (updatedEntry != null) {
					_releaseEntry = updatedEntry;
					// Swing components are only touched on the event thread, so the refresh is
					// queued there.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							_releaseEntryPanel.setReleaseEntry(_releaseEntry);
							_devicesPanel.setPerson(_releaseEntry);
						}
					});
				}
			}
		} catch (Exception e) {
			DeveloperTools.logE("Crashlytics ran into trouble while changing tester access.", e);
		} finally {
			// Runs after success, a false result, an exception or no matching entry alike, so the
			// devices panel gets its completion callback in every case.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { _devicesPanel.permissionToggleFinished(); }
			});
		}
	}

	private ReleaseEntry findMatchingEntryOrNull(ReleaseEntry prevEntry, List<ReleaseEntry> updatedEntries)
	{
		// Returns the first entry whose invitation id equals the previous one's, or null when the
		// list has none.
		for (ReleaseEntry entry : updatedEntries)
			if (prevEntry.invitationId.equals(entry.invitationId))
				return entry;

		return null;
	}
}
