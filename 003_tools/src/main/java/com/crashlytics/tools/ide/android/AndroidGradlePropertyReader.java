/*
 * Reads manifest and resource locations from a parsed Gradle build file through GradleParser
 * property lookups. Each lookup is keyed by a path of nested closure names that ends in a property
 * name.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.util.GradleParser;

import java.util.List;

public class AndroidGradlePropertyReader
{
    private final GradleParser _parser;

    public AndroidGradlePropertyReader(GradleParser parser)
    {
        _parser = parser;
    }

    private final static String[] DEFAULT_MANIFEST_PROPERTY_NAMESPACE = { "android", "sourceSets", "main", "manifest", "srcFile" };
    private final static String[] DEFAULT_RES_PROPERTY_NAMESPACE = { "android", "sourceSets", "main", "res", "srcDirs" };
    private final static String[] CRASHLYTICS_RES_OVERRIDE = { "crashlytics", "resPath" };


    public String getManifestPath()
    {
        return _parser.getStringProperty(DEFAULT_MANIFEST_PROPERTY_NAMESPACE);
    }


    /**
     * A resPath set in the crashlytics closure wins. Otherwise the first entry of
     * android.sourceSets.main.res.srcDirs is used. It returns null when neither is set or when
     * that list is empty.
     */
    public String getResPath()
    {
        final String overrideResPath = _parser.getStringProperty(CRASHLYTICS_RES_OVERRIDE);
        if (overrideResPath == null)
        {
            final List<String> resPath = _parser.getStringListProperty(DEFAULT_RES_PROPERTY_NAMESPACE);
            if (resPath == null || resPath.size() == 0)
            {
                return null;
            }

            // Take the first element.
            return resPath.get(0);
        }

        return overrideResPath;
    }
}
