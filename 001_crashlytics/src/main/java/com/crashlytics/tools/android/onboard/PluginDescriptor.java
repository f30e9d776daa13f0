package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleTokenizer;

import java.util.LinkedList;
import java.util.List;

/**
 * A gradle build plugin: where it is fetched from, its buildscript dependency and its plugin id.
 */
public class PluginDescriptor {
    /**
     * The plugin is taken at its latest 1.x version.
     */
    private static final String PLUGIN_VERSION = "1.+";

    private final Repository _repository;
    private final String _bareDependency;
    private final String _pluginId;

    public PluginDescriptor(Repository repository, String bareDependency, String pluginId) {
        _repository = repository;
        _bareDependency = bareDependency;
        _pluginId = pluginId;
    }

    public Repository getRepository() {
        return _repository;
    }

    /**
     * The dependency without a version, for example "io.fabric.tools:gradle".
     */
    public String getBareDependency() {
        return _bareDependency;
    }

    public String getDependencyStatement() {
        // For "io.fabric.tools:gradle" this gives classpath 'io.fabric.tools:gradle:1.+'.
        return "classpath '" + _bareDependency + ":" + PLUGIN_VERSION + "'";
    }

    public String getApplyPlugin() {
        // A plugin id of io.fabric gives apply plugin: 'io.fabric'.
        return "apply plugin: '" + _pluginId + "'";
    }

    /**
     * The apply line split the way the gradle parser reads it, for searching a build file.
     */
    public String[] getApplyPluginTokens() {
        GradleTokenizer tokenizer = new GradleTokenizer(getApplyPlugin());
        List<String> tokens = new LinkedList<String>();
        // A null token marks the end of the input.
        for (String token = tokenizer.next(); token != null; token = tokenizer.next()) {
            // Trimmed so whitespace around a token does not count when matching.
            tokens.add(token.trim());
        }
        return tokens.toArray(new String[tokens.size()]);
    }
}
