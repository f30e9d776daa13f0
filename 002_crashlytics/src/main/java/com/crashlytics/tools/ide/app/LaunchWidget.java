/*
 * Callbacks a launch control receives when the app window is shown, hidden or uninstalled, plus
 * its anchor point, enabling and release-notes icon.
 */
package com.crashlytics.tools.ide.app;

import java.awt.Point;

public interface LaunchWidget
{
  public void onWindowShown(AppWindow shell);

  public void onWindowHidden(AppWindow shell);

  public void onWindowUninstalled(AppWindow shell);

  public Point getAnchorLocation();

  public abstract void setEnabled(boolean b);

  public abstract void setUseNewReleaseNotesAvailableIcon(boolean useAlternateReleaseNotes);
}
