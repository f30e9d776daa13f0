package com.crashlytics.tools.eclipse.exporter;

import com.android.ide.eclipse.adt.internal.wizards.export.ExportWizard;
import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;

import java.lang.reflect.Field;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * A specialized {@link WizardDialog} for the Android Project Export Wizard.
 */
public abstract class AbstractExportWizardDialog extends WizardDialog {
  
  /**
   * The wizard's class is pinned here so the constructor check and the reflective field lookup
   * both target the same ADT type.
   */
  private static final Class<ExportWizard> EXPORT_WIZARD_TYPE = 
    com.android.ide.eclipse.adt.internal.wizards.export.ExportWizard.class;
  
  /**
   * Name of the ADT page whose display triggers preExport; it must match the page name ADT
   * assigns.
   */
  private static final String PAGE_KEY_CHECK = "Page_KeyCheck";

  /**
   * Private field read by reflection; if ADT renames it, the lookup fails and preExport receives
   * null.
   */
  private static final String EXPORT_WIZARD_PROJECT_FIELD = "mProject";

  /**
   * Constructor for AbstractExportWizardDialog.
   * 
   * @param wizard the child {@link IWizard} to be wrapped by a {@code WizardDialog}
   * @throws IllegalArgumentException if {@code wizard} is not an instance of {@link #EXPORT_WIZARD_TYPE}
   *         
   */
  public AbstractExportWizardDialog(final IWizard wizard) {
    // Requires an active workbench window, so the dialog can only be built on the UI thread with a
    // window open.
    super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
    
    // Rejects a wrong wizard type after super has run, so a null wizard fails here with a
    // NullPointerException rather than this message.
    if (!EXPORT_WIZARD_TYPE.isInstance(wizard)) {
      throw new IllegalArgumentException("Expected instance of " + EXPORT_WIZARD_TYPE + ", got " + wizard.getClass());
    } else {
      addPageChangedListener(_pageChangeListener);
    }
  }
  
  protected abstract void preExport(IProject project);
  
  protected abstract void postExport();

  /**
   * Reflectively reads the project from the ADT ExportWizard's {@code mProject} field.
   * 
   * @param wizard the ADT export wizard
   * @return the wizard's project, or {@code null} if it could not be read
   */
  private static IProject getExportWizardProject(final IWizard wizard) {
    
    try {
      
      // getDeclaredField searches only ExportWizard itself, not subclasses or superclasses.
      final Field projectField = EXPORT_WIZARD_TYPE.getDeclaredField(EXPORT_WIZARD_PROJECT_FIELD);
      projectField.setAccessible(true);
      return (IProject) projectField.get(wizard);
      
    } catch (final Exception e) {
      // Any reflective failure is logged and turned into null, so callers must handle a null
      // project.
      CrashlyticsAdtPlugin.log(IStatus.ERROR, "Could not resolve ADT ExportWizard's project field", e);
      return null;
    }
  }

  /**
   * Calls {@link #preExport(IProject)} once the key check page is shown.
   */
  private final IPageChangedListener _pageChangeListener = new IPageChangedListener() {

    @Override
    public void pageChanged(final PageChangedEvent event) {
      
      // The project is read reflectively from the ADT wizard's internal field.
      
      final IWizardPage currentPage = getCurrentPage();
      // Fires on every page change, so returning to the key check page calls preExport again with
      // the project reread.
      if (currentPage.getName().equals(PAGE_KEY_CHECK)) {
        
        final IProject project = getExportWizardProject(currentPage.getWizard());
        
        AbstractExportWizardDialog.this.preExport(project);
      }
    }
  };

  @Override
  protected void finishPressed() {
    
    // The listener is told after the wizard's own finish has run, whether or not that finish
    // succeeded.
    super.finishPressed();
    
    postExport();
  }
}
