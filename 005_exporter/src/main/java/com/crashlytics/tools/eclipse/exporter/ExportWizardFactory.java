/*
 * Builds the export wizard that the workbench receives. create looks up the ADT export wizard in
 * the workbench export registry, wraps it in an ExportWizardDialog, and returns it behind a Wizard
 * adapter. The adapter opens that dialog as soon as the workbench calls init, so the real export
 * runs in the separate dialog.
 */
package com.crashlytics.tools.eclipse.exporter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class ExportWizardFactory implements IExecutableExtensionFactory {
  
  private IExportWizard createAdtExportWizard() { 
    
    try {
        
      final IWizardDescriptor descriptor = PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(
      "com.android.ide.eclipse.adt.project.ExportWizard");
      final IExportWizard wizard = (IExportWizard) descriptor.createWizard();
      return wizard;
      
    } catch (final CoreException e) {
      e.printStackTrace();
      // The CoreException is rethrown unchecked, so create reports this failure as a
      // RuntimeException rather than through its declared CoreException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public IExportWizard create() throws CoreException {

    // Construct the ADT ExportWizard.
    final IExportWizard adtExportWizard = createAdtExportWizard();
    
    // Wrap the ADT ExportWizard in our export dialog.
    final WizardDialog wd = new ExportWizardDialog(adtExportWizard);
    
    // Return a wrapper around the wizard dialog to provide the IExportWizard interface.
    return new WizardDialogWrapper(wd);
  }
  
  /**
   * Coaxes a WizardDialog into looking like an IExportWizard.
   */
  private static class WizardDialogWrapper extends Wizard implements IExportWizard {

    private final WizardDialog _dialog;
    
    WizardDialogWrapper(final WizardDialog dialog) { 
      _dialog = dialog;
    }
    
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
      _dialog.open();
    }

    @Override
    public boolean performFinish() {
      // Returning false keeps the host wizard from finishing through this adapter, since the
      // export is completed in the wrapped dialog.
      return false;
    }
    
  }
}
