/*
 * Handles the kit refresh action by looking up the IDE project that matches the given Eclipse
 * project and asking the IDE to refresh its kits, logging when no match is found.
 */
package com.crashlytics.tools.eclipse.app;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.eclipse.EclipseIde;
import com.crashlytics.tools.eclipse.EclipseIdeProject;
import com.crashlytics.tools.eclipse.kit.KitRefreshActionHandler;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;

/**
 * {@link KitRefreshActionHandler} implementation that refreshes the kits of a project.
 */
public class KitRefresher implements KitRefreshActionHandler {

  public KitRefresher(EclipseIde ide) {
    _ide = ide;
  }

  @Override
  public void handleKitExpandAction(IProject androidProject,  IAction action) {
    DeveloperTools.logD("Crashlytics is refreshing kits");
    EclipseIdeProject ideProject = _ide.findProject(androidProject);
    if (ideProject != null) {
      // The second argument passed to refreshKits here is always true.
      _ide.refreshKits(ideProject, true);
    } else {
      DeveloperTools.logD("Crashlytics failed to refresh kits");
    }
  }

  /**
   * Set once by the constructor; both findProject and refreshKits run against this IDE.
   */
  private EclipseIde _ide;
}
