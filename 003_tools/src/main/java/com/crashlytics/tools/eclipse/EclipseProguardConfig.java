/*
 * Reads ProGuard settings for an ADT project. The constructor requires project.properties at the
 * project root, collects the config files through AdtDerivedUtils, logs them and loads them with
 * updateConfig. The mapping file is always reported at ADT's fixed location, whatever the config
 * says.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.tools.android.proguard.ProguardConfig;
import com.crashlytics.tools.eclipse.adt.AdtDerivedUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

public class EclipseProguardConfig extends ProguardConfig {

    /**
     * A relative path, for example proguard/mapping.txt on Unix-like systems.
     */
    public static final String DEFAULT_ADT_PROGUARD_MAPPING = "proguard" + File.separator + "mapping.txt";
    private final IFile _propertiesFile;
    public static final String PROJECT_PROPERTIES = "project.properties";

    public EclipseProguardConfig(IProject project) throws IOException {
        // The superclass starts with no config files; the real list is supplied through
        // updateConfig once the properties file has been found.
        super(Collections.<File>emptyList(), getProguardVersion(null));

        _propertiesFile = project.getFile(PROJECT_PROPERTIES);

        // A missing project.properties fails construction with FileNotFoundException, an
        // IOException subtype, before any config is read.
        if (!_propertiesFile.exists()) {
            throw new FileNotFoundException("Could not find properties file for " + project.getName() + ": " + _propertiesFile);
        }

        List<File> configFiles = AdtDerivedUtils.getProguardConfigFiles(project);

        StringBuilder log = new StringBuilder("CrashlyticsPlugin reading ProGuard configuration for " + project.getName());
        log.append("\n  Found config files: ");
        for (File f : configFiles)
            log.append(f + "; ");
        CrashlyticsAdtPlugin.log(log.toString());

        updateConfig(configFiles);

    }

    protected String getDefaultMappingsFile() {
        return DEFAULT_ADT_PROGUARD_MAPPING;
    }

    @Override
    public File getDeobfuscationFile() {
        // ADT does not respect any "-printmapping" option... So override to use the current
        // location on ADT projects

        File deobs = super.getDeobfuscationFile();
        File defaultDeobs = new File(DEFAULT_ADT_PROGUARD_MAPPING);

        // The superclass value is consulted only to warn when it differs. For example, a config
        // with a custom -printmapping path logs the warning but still gets proguard/mapping.txt
        // back.
        if (deobs != null && !deobs.equals(defaultDeobs)) {
            CrashlyticsAdtPlugin.log(IStatus.WARNING,
                "ProGuard config specifies custom -printmapping output, but ADT will ignore this directive.", null);
        }

        return defaultDeobs;
    }
}
