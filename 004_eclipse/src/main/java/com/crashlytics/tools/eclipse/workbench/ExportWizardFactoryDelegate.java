/*
 * Creates the Android export wizard that the plug-in's export wizard factory returns.
 */
package com.crashlytics.tools.eclipse.workbench;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IExportWizard;

public interface ExportWizardFactoryDelegate {
    IExportWizard createAndroidExportWizard() throws CoreException;
}
