/*
 * Exposes three boolean switches read from a plugin.properties classpath resource. The resource is
 * loaded lazily into one shared instance. A missing resource or a load failure leaves the
 * Properties empty, so every switch then reads false.
 */
package com.crashlytics.tools.android;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PluginProperties {

    static final String LABS_KEY = "labs";
    static final String FABRIC_KEY = "fabric";
    static final String INTERNAL_KEY = "internal";

    private static PluginProperties instance;

    private Properties _properties;

    PluginProperties(Properties properties) {
        _properties = properties;
    }

    /**
     * parseBoolean is true only for "true" in any letter case; any other value, or the "false"
     * default for a missing key, gives false.
     */
    public static boolean isLabsEnabled() {
        return Boolean.parseBoolean(getInstance().getProperties().getProperty(LABS_KEY, "false"));
    }

    public static boolean isFabricEnabled() {
        return Boolean.parseBoolean(getInstance().getProperties().getProperty(FABRIC_KEY, "false"));
    }

    public static boolean isInternalEnabled() {
        return Boolean.parseBoolean(getInstance().getProperties().getProperty(INTERNAL_KEY, "false"));
    }

    /**
     * Synchronized so that concurrent first calls load the resource only once; later calls return
     * the cached instance.
     */
    private static synchronized PluginProperties getInstance()
    {
        if (instance == null)
        {
            instance = new PluginProperties(readPluginProperties());
        }

        return instance;
    }

    /**
     * Package-level hook to replace the shared instance. Passing null makes the next getInstance
     * reload from the resource.
     */
    static void setInstance(PluginProperties pluginProperties)
    {
        PluginProperties.instance = pluginProperties;
    }

    static Properties readPluginProperties()
    {
        Properties props = new Properties();

        InputStream is = null;

        try
        {
            is = PluginProperties.class.getClassLoader().getResourceAsStream("plugin.properties");
            // getResourceAsStream returns null when the resource is absent; in that case props
            // stays empty instead of failing.
            if (is != null) props.load(is);
        }
        catch (Throwable t)
        {
            DeveloperTools.logW("Crashlytics failed to find properties file.", t);
        }
        finally
        {
            // closeQuietly accepts a null stream and swallows close errors.
            IOUtils.closeQuietly(is);
        }

        return props;
    }

    private Properties getProperties()
    {
        return _properties;
    }
}
