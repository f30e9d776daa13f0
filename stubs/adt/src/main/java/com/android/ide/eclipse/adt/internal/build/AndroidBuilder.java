/*
 * Stand-in for the builders of the Android Development Tools (ADT) plug-in (resource manager,
 * pre-compiler and package builders), which no registry serves. The kit library projects the code
 * creates name them in their build spec; here they build nothing.
 */
package com.android.ide.eclipse.adt.internal.build;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IProgressMonitor;

public class AndroidBuilder extends IncrementalProjectBuilder {
  @Override
  protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) {
    return null;
  }
}
