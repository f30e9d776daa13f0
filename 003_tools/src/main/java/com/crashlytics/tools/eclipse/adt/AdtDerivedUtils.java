/*
 * Resolves the "proguard.config" value of an Android project's properties into a list of existing
 * ProGuard files, and holds ADT constants for its builder, nature, export wizard and launch
 * configuration IDs. getProguardConfigFiles turns the value into platform paths, splits it into
 * entries and expands the SDK and home prefixes. It resolves relative entries against the project
 * folder and keeps only entries that are regular files.
 */
package com.crashlytics.tools.eclipse.adt;

import com.android.ide.eclipse.adt.internal.preferences.AdtPrefs;
import com.android.ide.eclipse.adt.internal.sdk.ProjectState;
import com.android.ide.eclipse.adt.internal.sdk.Sdk;
import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

/**
 * Utilities derived from the android development tools plugin.
 */
public class AdtDerivedUtils {
    /** builder ID for post compiler */
    public static final String POST_COMPILER_BUILDER_ID =
        "com.android.ide.eclipse.adt.ApkBuilder"; //$NON-NLS-1$

    /** Name of the property file in a library */
    public static final String SDKCONSTANTS_FN_PROJECT_PROPERTIES = "project.properties"; //$NON-NLS-1$

    /** Default Android project nature */
    public static final String ADTCONSTANTS_NATURE_DEFAULT = "com.android.ide.eclipse.adt.AndroidNature";
    /** The option id for exporting the Android project: com.android.ide.eclipse.adt.project.ExportWizard */
    public static final String ADT_EXPORT_WIZARD_ID = "com.android.ide.eclipse.adt.project.ExportWizard";

    /** android launch configuration id: com.android.ide.eclipse.adt.debug.LaunchConfigType */
    public static final String LaunchConfigDelegate_ANDROID_LAUNCH_TYPE_ID =
        "com.android.ide.eclipse.adt.debug.LaunchConfigType";

    /**
     * Returns an empty list when the property is absent or empty. Otherwise every entry is
     * returned in property order if it names an existing file; an entry that does not is logged as
     * a warning and skipped.
     */
    public static List<File> getProguardConfigFiles(IProject aarProject) {
        ProjectState s = Sdk.getProjectState(aarProject);
        String proguardConfig = s.getProperties().getProperty("proguard.config"); //$NON-NLS-1$
        List<File> fileList = new LinkedList<File>();
        if (proguardConfig != null && proguardConfig.length() > 0) {
            // Rewrites '/' to the platform separator only where that separator differs, so on
            // Windows "cfg/a.txt" becomes "cfg\a.txt".
            if (File.separatorChar != '/' && proguardConfig.indexOf('/') != -1) {
                proguardConfig = proguardConfig.replace('/', File.separatorChar);
            }
            // Both ';' and ':' act as entry separators. For example, "a.txt;b.txt" becomes
            // "a.txt:b.txt" and splits into two entries.
            if (proguardConfig.indexOf(';') != -1) {
                proguardConfig = proguardConfig.replace(';', ':');
            }
            for (String config : proguardConfig.split(":")) {
                // A "${sdk.dir}" prefix is swapped for the SDK folder from the ADT preferences. A
                // "${user.home}" prefix is swapped for the JVM's user.home property, and any other
                // text is left as written.
                if (config.startsWith(SDK_PROPERTY_REF)) {
                    config = AdtPrefs.getPrefs().getOsSdkFolder() +
                        config.substring(SDK_PROPERTY_REF.length());
                }
                else if (config.startsWith(HOME_PROPERTY_REF)) {
                    config = System.getProperty(HOME_PROPERTY) +
                            config.substring(HOME_PROPERTY_REF.length());
                }
                File propertyFile = new File(config);
                // Relative entries are resolved against the project's folder on disk, so
                // "proguard.txt" becomes "<project>/proguard.txt".
                if (!propertyFile.isAbsolute()) {
                    // TODO we need to consider if this should be resource relative or project relative...
                    propertyFile = new File(aarProject.getLocation().toFile(), config);
                }
                // isFile is false for directories and for missing paths, so both are rejected
                // here.
                if (propertyFile.isFile()) {
                    fileList.add(propertyFile);
                } else {
                    CrashlyticsAdtPlugin.log(IStatus.WARNING,
                            "Invalid proguard configuration file path "
                            + propertyFile, null);
                }
            }
        }
        return fileList;
    }
    // Internals
    private static final String PROPERTY_SDK = "sdk.dir"; //$NON-NLS-1$
    private static final String HOME_PROPERTY = "user.home"; //$NON-NLS-1$
    /**
     * Builds the literal "${user.home}" matched at the start of an entry. SDK_PROPERTY_REF below
     * builds "${sdk.dir}" the same way.
     */
    private static final String HOME_PROPERTY_REF = "${" + HOME_PROPERTY + "}"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String SDK_PROPERTY_REF = "${" + PROPERTY_SDK + "}"; //$NON-NLS-1$ //$NON-NLS-2$
}
