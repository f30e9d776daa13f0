/*
 * Stand-in for com.android.ide.eclipse.adt.internal.sdk.ProjectState of the Android Development
 * Tools (ADT) plug-in, which no registry serves. Only the member this project calls: the
 * project's project.properties file.
 */
package com.android.ide.eclipse.adt.internal.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

public class ProjectState {
  private final IProject mProject;

  ProjectState(IProject project) {
    mProject = project;
  }

  /**
   * project.properties as it is on disk now; empty when the file is missing or unreadable.
   */
  public Properties getProperties() {
    Properties properties = new Properties();
    File file = new File(mProject.getLocation().toFile(), "project.properties");
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        // left empty, as for a missing file
      }
    }
    return properties;
  }
}
