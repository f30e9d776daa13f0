/*
 * Shows an Eclipse view whose content comes from the admin view delegate registered on the
 * plug-in. When no delegate is set, it shows a placeholder with the plug-in version. The delegate
 * is fetched once, when the view builds its controls, so a delegate set later only affects views
 * created afterwards.
 */
package com.crashlytics.tools.eclipse.workbench.contributions;

import com.crashlytics.tools.eclipse.workbench.ViewDelegate;
import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class AdminView extends ViewPart {

  /**
   * The ID of the view as specified by the extension.
   */
  public static final String ID = "com.crashlytics.tools.eclipse.workbench.contributions.AdminView"; //$NON-NLS-1$

  private ViewDelegate _delegate;

  @Override
  public void createPartControl(Composite parent) {
    // Requires the plug-in to have started, since getDefault is dereferenced without a check.
    _delegate = WorkbenchPlugin.getDefault().getAdminViewDelegate();
    if (_delegate == null) {
      _delegate = new EmptyAdminView();
    }
    _delegate.createPartControl(parent, this);
  }

  @Override
  public void setFocus() {
    // Guards against focus requests that arrive before createPartControl has assigned a delegate.
    if (_delegate != null) {
      _delegate.setFocus();
    }
  }

  /**
   * A placeholder admin view, used when no admin view delegate is set.
   */
  private static class EmptyAdminView implements ViewDelegate {

    Label _label;

    @Override
    public void createPartControl(Composite parent, ViewPart viewPart) {
      WorkbenchPlugin
          .getDefault()
          .getLog()
          .log(
              new Status(IStatus.INFO, WorkbenchPlugin.PLUGIN_ID,
                  "Creating default admin view", null)); //$NON-NLS-1$
      // One column that holds only the version label.
      parent.setLayout(new GridLayout(1, true));
      _label = new Label(parent, SWT.NONE);
      _label
          .setText("Crashlytics Workbench Plugin v" + WorkbenchPlugin.getDefault().getBundle().getVersion()); //$NON-NLS-1$
      _label.setSize(_label.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
      parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
    }

    @Override
    public void setFocus() {
      // Assumes createPartControl has run, since _label is null before that.
      _label.setFocus();
    }
  }
}
