/*
 * Wraps an Eclipse Java project together with the icon and package id captured when it was
 * scanned, and exposes it through the IDE-neutral project interface. Kit queries read
 * kits.properties from the project root on every call and parse it afresh, so their results follow
 * the file's current contents.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitPropertiesParser;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;

public class EclipseIdeProject implements IdeProject {

    private final IJavaProject _javaProject;
    private final File _icon;
    private String _packageId;

    public EclipseIdeProject(IJavaProject project, File icon, String packageId) {
        _javaProject = project;
        _icon = icon;
        _packageId = packageId;
    }

    @Override
    public String getName() {
        return _javaProject.getProject().getName();
    }

    @Override
    public File getIcon() {
        return _icon;
    }

    @Override
    public String getId() {
        return _packageId;
    }

    @Override
    public String toString() {
        return getName();
    }


    public IJavaProject getJavaProject() {
        return _javaProject;
    }

    /**
     * Project, icon and package id must all match, so two wrappers for the same Java project are
     * unequal if the icon or package id changed between scans.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EclipseIdeProject)) return false;

        EclipseIdeProject that = (EclipseIdeProject) o;

        if (_icon != null ? !_icon.equals(that._icon) : that._icon != null) return false;
        if (_packageId != null ? !_packageId.equals(that._packageId) : that._packageId != null) return false;
        if (_javaProject != null ? !_javaProject.equals(that._javaProject) : that._javaProject != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, keeping the two methods consistent.
        int result = _javaProject != null ? _javaProject.hashCode() : 0;
        result = 31 * result + (_icon != null ? _icon.hashCode() : 0);
        result = 31 * result + (_packageId != null ? _packageId.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isUsingMaven() {
        return false;
    }

    @Override
    public boolean isOnboardable() {
        return true;
    }

    /**
     * A missing or unreadable kits.properties surfaces as a CoreException from getContents and is
     * reported as the kit being absent.
     */
    @Override
    public boolean hasKit(Kit kit) {
      try {
        return getPropertiesParser().hasKit(kit);
      } catch (CoreException e) {
        DeveloperTools.logE("Crashlytics could not read kit versions.", e);
      }

      return false;
    }

    @Override
    public Optional<String> installedKitVersion(Kit kit) {
      try {
        // On a CoreException the version is reported as absent rather than thrown.
        return getPropertiesParser().getKitVersion(kit);
      } catch (CoreException e) {
        DeveloperTools.logE("Crashlytics could not read kit versions.", e);
      }

      return Optional.absent();
    }

    private KitPropertiesParser getPropertiesParser() throws CoreException {
      // getContents opens a new stream on every call; no parse result is cached between queries.
      return new KitPropertiesParser(FileUtils.streamToString(_javaProject.getProject().getFile("kits.properties").getContents()));
    }
}
