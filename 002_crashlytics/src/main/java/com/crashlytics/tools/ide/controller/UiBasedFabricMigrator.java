package com.crashlytics.tools.ide.controller;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.UpdateChecker;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.FabricMigrationPage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Whenever the window is activated, checks whether the current user has a Fabric account. If so,
 * an update check is run immediately and the window transitions to the FabricMigrationPage.
 */
public class UiBasedFabricMigrator extends WindowAdapter {

	private final UpdateChecker _updateChecker;

	private final AppWindow _appWindow;
	/**
	 * Holds the current check so that repeated window activations do not stack up concurrent
	 * checks.
	 */
	private CheckForUpdates _updateWorker;

	
	public class CheckForUpdates extends SwingWorker<Boolean, Boolean> {

		@Override
		protected Boolean doInBackground() throws Exception {
			// The legacy user is refreshed before reading the current user, so the Fabric-account
			// test sees up-to-date account state.
			DeveloperTools.getWebApi().refreshLegacyUser();
			if(DeveloperTools.getWebApi().getCurrentUser() != null && DeveloperTools.getWebApi().getCurrentUser().isFabricAccount()) {
				_updateChecker.checkForUpdatesImmediately();
				return true;
			}
			return false;
		}
		
		@Override
		public void done() {
			try {
				boolean isUpgrading = get();
				// Skipping the transition when the migration page is already showing avoids moving
				// to it again each time the window is activated.
				if(isUpgrading && !"FabricMigrationPage".equals(_appWindow.getCurrentPage().getId())) {
					FabricMigrationPage.transitionToThisPage(_appWindow.getCurrentPage());
				}
			} catch (InterruptedException e) {
				DeveloperTools.logW("Crashlytics was interrupted when checking for updates.", e);
			} catch (ExecutionException e) {
				DeveloperTools.logW("Crashlytics ran into a problem checking for updates.", e);
			}
		}
		
	}


	/**
	 * Create a new instance of this class, using the given update checker
	 * and handling the given app window.
	 */
	public UiBasedFabricMigrator(UpdateChecker updateChecker, AppWindow appWindow) {
		_updateChecker = updateChecker;
		_appWindow = appWindow;
	}


	@Override
	public void windowActivated(WindowEvent event) {
		// A new check starts only when none exists or the previous one has finished or been
		// cancelled.
		if(_updateWorker == null || _updateWorker.isDone() || _updateWorker.isCancelled()) {
			_updateWorker = new CheckForUpdates();
			_updateWorker.execute();
		}
	}
	
	
}
