/*
 * Receives each workbench status, with its style, that the plug-in's status handler forwards.
 */
package com.crashlytics.tools.eclipse.workbench;

import org.eclipse.ui.statushandlers.StatusAdapter;

public interface StatusHandlerDelegate {
    void handle(StatusAdapter status, int style);
}
