/*
 * Stand-in for com.android.ide.eclipse.adt.internal.sdk.Sdk of the Android Development Tools (ADT)
 * plug-in, which no registry serves. Only the member this project calls.
 */
package com.android.ide.eclipse.adt.internal.sdk;

import org.eclipse.core.resources.IProject;

public class Sdk {
  /**
   * The state of an Android project: here only its project.properties.
   */
  public static ProjectState getProjectState(IProject project) {
    return project == null ? null : new ProjectState(project);
  }
}
