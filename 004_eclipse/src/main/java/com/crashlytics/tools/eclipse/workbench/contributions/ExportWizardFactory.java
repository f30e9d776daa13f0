/*
 * Builds the export wizard for the extension point by asking the delegate registered on the
 * plug-in.
 */
package com.crashlytics.tools.eclipse.workbench.contributions;

import com.crashlytics.tools.eclipse.workbench.ExportWizardFactoryDelegate;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExecutableExtensionFactory;

public class ExportWizardFactory  implements IExecutableExtensionFactory {

    public Object create() throws CoreException {
        ExportWizardFactoryDelegate delegate = WorkbenchPlugin.getDefault().getExportWizardFactoryDelegate();
        // Requires a delegate to have been set, since it is used without a check and there is no
        // fallback wizard.
        return delegate.createAndroidExportWizard();
    }
}
