/*
 * Callback contract for handling a kit expand action on a target project.
 */
package com.crashlytics.tools.eclipse.kit;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;

public interface KitRefreshActionHandler {
  public void handleKitExpandAction(IProject targetProject, IAction action);
}
