/*
 * Callbacks fired around building and exporting an Eclipse project, plus dispose to release the
 * listener.
 */
package com.crashlytics.tools.eclipse;

import org.eclipse.core.resources.IProject;

public interface ProjectAssemblyListener {

    void preBuild(IProject project);

    void postBuild(IProject project);

    void preExport(IProject project);

    void postExport(IProject project);

    void dispose();

}
