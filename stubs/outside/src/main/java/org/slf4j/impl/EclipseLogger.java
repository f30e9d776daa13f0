/*
 * Stand-in for org.slf4j.impl.EclipseLogger, an SLF4J binding that writes to an Eclipse plug-in's
 * log and is served by no registry. Only the member this project calls: the workbench plug-in
 * hands over itself as the plug-in whose log is used.
 */
package org.slf4j.impl;

import org.eclipse.core.runtime.Plugin;

public class EclipseLogger {
  private static Plugin plugin;

  public static void setPlugin(Plugin logPlugin) {
    plugin = logPlugin;
  }
}
