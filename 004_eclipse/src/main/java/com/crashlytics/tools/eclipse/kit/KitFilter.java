package com.crashlytics.tools.eclipse.kit;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Hides Kit projects from a viewer; every element that is not a project passes through unchanged.
 */
public class KitFilter extends ViewerFilter {
  private static final String KIT_VERSION_PROPERTIES = "kit-version.properties";
  private static final String KIT_LIBS_FOLDER = "kit-libs";

  @Override
  public boolean select(Viewer viewer, Object parent, Object element) {
    if (element instanceof IProject) {
      return !isKitProject((IProject) element);
    } else if (element instanceof IJavaProject) {
      return !isKitProject(((IJavaProject) element).getProject());
    }

    return true;
  }

  /**
   * Returns whether this project is recognized as a Kit project. A Kit project
   * is a project that is under the kit-libs folder and has a
   * kit-version.properties file.
   */
  public boolean isKitProject(IProject project) {
    // Assumes the project has a local location; a null location here throws instead of returning
    // false.
    File projectRootFolder = project.getLocation().toFile();

    boolean hasKitsVersionFile = new File(projectRootFolder, KIT_VERSION_PROPERTIES).exists();
    // Only the immediate parent folder name is compared, so a Kit nested deeper under kit-libs is
    // not recognized.
    boolean inKitsLibsFolder =
      projectRootFolder.getParentFile().getName().equals(KIT_LIBS_FOLDER);

    if (hasKitsVersionFile && inKitsLibsFolder) {
      return true;
    }
    return false;
  }
}
