/*
 * When the bundle starts, registers a delegate with the workbench plugin that builds the Android
 * export wizard through one shared ExportWizardFactory, and unregisters it on stop.
 */
package com.crashlytics.tools.eclipse.exporter;

import com.crashlytics.tools.eclipse.workbench.ExportWizardFactoryDelegate;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.IExportWizard;
import org.osgi.framework.BundleContext;

public class ExporterActivator extends Plugin {
  
  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    
    final ExportWizardFactory factory = new ExportWizardFactory();
    
    WorkbenchPlugin.getDefault().setExportWizardFactoryDelegate(new ExportWizardFactoryDelegate() {
      
      @Override
      public IExportWizard createAndroidExportWizard() throws CoreException { 
        return factory.create();
      }
    });
  }
  
  @Override
  public void stop(final BundleContext context) throws Exception {

    // The workbench plugin may already be gone during shutdown, so the delegate is only cleared
    // while it still exists.
    if (WorkbenchPlugin.getDefault() != null) {
      WorkbenchPlugin.getDefault().setExportWizardFactoryDelegate(null);
    }
    
    super.stop(context);
  }
}
