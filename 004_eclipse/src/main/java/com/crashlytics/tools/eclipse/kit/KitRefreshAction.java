/*
 * Bridges a project context-menu action to the workbench plugin: the workbench reports each
 * selection change, the delegate keeps the project adapted from its first element, and running the
 * action hands that project and the action to WorkbenchPlugin.onKitAction.
 */
package com.crashlytics.tools.eclipse.kit;

import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The kit refresh action on a project; passes the selected project to the kit action handler.
 */
public class KitRefreshAction implements IObjectActionDelegate {
  private IProject _project;

  @Override
  public void run(IAction action) {
    WorkbenchPlugin.getDefault().onKitAction(_project, action);
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    Object element = selection instanceof IStructuredSelection
        ? ((IStructuredSelection) selection).getFirstElement() : null;
    // Stays null when the first element does not adapt to a project, and run then passes null on.
    _project = Adapters.adapt(element, IProject.class);
  }

  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
  }
}
