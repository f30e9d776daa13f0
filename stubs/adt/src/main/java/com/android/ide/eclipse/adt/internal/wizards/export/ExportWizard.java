/*
 * Stand-in for com.android.ide.eclipse.adt.internal.wizards.export.ExportWizard, the "Export
 * Android Application" wizard of the Android Development Tools (ADT) plug-in, which no registry
 * serves. It has what this project relies on: the private field mProject (the project being
 * exported, taken from the selection) and a page named Page_KeyCheck. It signs and writes no APK.
 */
package com.android.ide.eclipse.adt.internal.wizards.export;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportWizard extends Wizard implements IExportWizard {
  private IProject mProject;

  public ExportWizard() {
    setWindowTitle("Export Android Application");
  }

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    Object element = selection == null ? null : selection.getFirstElement();
    if (element instanceof IAdaptable) {
      IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
      if (resource != null) {
        mProject = resource.getProject();
      }
    }
  }

  @Override
  public void addPages() {
    if (mProject == null) {
      // opened by another dialog that does not call init: the project selected in the workbench,
      // which ADT's project page starts from
      org.eclipse.ui.IWorkbenchWindow window = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      if (window != null && window.getSelectionService().getSelection() instanceof IStructuredSelection) {
        init(null, (IStructuredSelection) window.getSelectionService().getSelection());
      }
    }
    // Only these two text pages here. The ADT wizard also has pages for choosing or creating the
    // keystore and key between them.
    addPage(new TextPage("Page_ProjectCheck", "Project: " + (mProject == null ? "(none)" : mProject.getName())));
    addPage(new TextPage("Page_KeyCheck", "Keystore selection"));
  }

  /**
   * The export can only be finished from the last page (Page_KeyCheck).
   */
  @Override
  public boolean canFinish() {
    return getContainer() != null && getContainer().getCurrentPage() != null
        && "Page_KeyCheck".equals(getContainer().getCurrentPage().getName());
  }

  @Override
  public boolean performFinish() {
    return mProject != null;
  }

  private static class TextPage extends WizardPage {
    private final String mText;

    TextPage(String name, String text) {
      super(name);
      setTitle(text);
      mText = text;
    }

    @Override
    public void createControl(Composite parent) {
      Label label = new Label(parent, SWT.NONE);
      label.setText(mText);
      setControl(label);
    }
  }
}
