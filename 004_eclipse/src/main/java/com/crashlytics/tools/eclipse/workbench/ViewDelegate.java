/*
 * Builds and focuses the admin view content on behalf of the plug-in's view part.
 */
package com.crashlytics.tools.eclipse.workbench;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public interface ViewDelegate {
    void createPartControl(Composite parent, ViewPart viewPart);

    void setFocus();
}
