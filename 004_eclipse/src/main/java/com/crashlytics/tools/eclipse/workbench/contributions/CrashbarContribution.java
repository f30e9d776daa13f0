/*
 * Supplies the toolbar label that acts as the crashbar button. It starts with the disabled icon
 * and a waiting tooltip. It then registers itself with the plug-in, so the crashbar control and
 * client act on this label.
 */
package com.crashlytics.tools.eclipse.workbench.contributions;

import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class CrashbarContribution extends WorkbenchWindowControlContribution {
  /**
   * Created when the class loads, after the Fabric flag has picked the icon set, and shared by
   * every instance.
   */
  public static final Image IMG_BUTTON_DISABLED = WorkbenchPlugin
      .createImage("resources/icons/icon-disabled-16.png");
  public static final String DEFAULT_BUTTON_TOOLTIP = "Waiting for " 
      + WorkbenchPlugin.getPluginName();

  static final String TOOLBAR_ID = "com.crashlytics.tools.eclipse.workbench.toolbar";
  static final String CONTRIBUTION_ID =
      "com.crashlytics.tools.eclipse.workbench.contributions.CrashbarContribution";

  private Label _label;

  public CrashbarContribution() {
    super(CONTRIBUTION_ID);
  }

  @Override
  protected synchronized Control createControl(Composite parent) {
    _label = new Label(parent, SWT.NONE);
    _label.setToolTipText(DEFAULT_BUTTON_TOOLTIP);
    _label.setImage(IMG_BUTTON_DISABLED);
    // Registered last, once the label exists, because registration notifies the client, which then
    // styles this label.
    WorkbenchPlugin.getDefault().setCrashbarContribution(this);
    return _label;
  }

  @Override
  public boolean isDynamic() {
    // Dynamic, so the workbench may call createControl again, and each new label replaces the
    // registered one.
    return true;
  }

  public Label getToolbarButton() {
    return _label;
  }
}
