/*
 * Maps an Eclipse workspace project to this tool's IdeProject view of it.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.ide.IdeProject;

import org.eclipse.core.resources.IProject;

public interface IdeProjectProvider {
    IdeProject findProject(IProject iProject);
}
