package com.crashlytics.tools.eclipse.workbench.contributions;

import com.crashlytics.tools.eclipse.workbench.StatusHandlerDelegate;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.WorkbenchErrorHandler;

public class CrashlyticsStatusHandler extends WorkbenchErrorHandler {
    @Override
  public void handle(StatusAdapter statusAdapter, int style) {
      // Pass off the status to our Crashlytics bridge handler
      // if one is set via the setter pattern
      if (WorkbenchPlugin.getDefault() != null) {
          StatusHandlerDelegate delegate = WorkbenchPlugin.getDefault().getStatusHandlerDelegate();
          if (delegate != null) {
            delegate.handle(statusAdapter, style);
          }
      }

      // do the actual error handling
      super.handle(statusAdapter, style);
  }
}
