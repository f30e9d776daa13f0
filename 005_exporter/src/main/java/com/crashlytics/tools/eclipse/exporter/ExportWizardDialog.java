/*
 * Relays the export wizard's lifecycle to the plugin's assembly listener. preExport stores the
 * project and notifies the listener; postExport later hands the listener that same project and
 * then clears it. The listener is read once at construction and is null when the plugin is
 * inactive.
 */
package com.crashlytics.tools.eclipse.exporter;

import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;
import com.crashlytics.tools.eclipse.ProjectAssemblyListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.IWizard;

public class ExportWizardDialog extends AbstractExportWizardDialog {
  
  private IProject _project = null;
  private final ProjectAssemblyListener _listener;
  
  public ExportWizardDialog(final IWizard wizard) { 
    super(wizard);
    final CrashlyticsAdtPlugin plugin = CrashlyticsAdtPlugin.getDefault(); 
    if (CrashlyticsAdtPlugin.isActive(plugin)) {
      _listener = plugin.getAssemblyListener();
    } else {
      _listener = null;
    }
  }

  @Override
  protected synchronized void preExport(final IProject project) {
    
    _project = project;
    
    if (_listener != null) {
      _listener.preExport(project);
    }
  }

  @Override
  protected void postExport() {

    // This is reached when the key check page never showed or the project field could not be read,
    // so only a warning is logged.
    if (_project == null) {
      CrashlyticsAdtPlugin.log(IStatus.WARNING, "ExportWizard finished with null Android project", null);
      return;
    }

    if (_listener != null) {
      _listener.postExport(_project);
    }

    _project = null;
  }
}
