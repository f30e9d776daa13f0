/*
 * Builds the onboarder that the command-line flow uses for a given API key. It wraps three
 * onboarders in one ChainedOnboarder. One gets the _fabricProperties file with three NDK-related
 * entries, one gets the _kitsProperties file with two kits, and one gets _manifestProvider and the
 * key.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.ManifestProvider;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCommandLineOnboarderFactory implements CommandLineOnboarderFactory {
    /**
     * Both flags are fixed to true and passed positionally as the last two ManifestOnboarder
     * arguments.
     */
    private static final boolean USE_FABRIC_API_KEY = true;
    private static final boolean INJECT_INTERNET_PERMISSION = true;
    private final ManifestProvider _manifestProvider;
    private final File _kitsProperties;
    private final File _fabricProperties;

    public DefaultCommandLineOnboarderFactory(ManifestProvider manifestProvider, File kitsProperties, File fabricProperties) {
        _manifestProvider = manifestProvider;
        _kitsProperties = kitsProperties;
        _fabricProperties = fabricProperties;
    }

    @Override
    public Onboarder createOnboarder(final String apiKey) throws Exception {
        Code kitsCode = new FileCode(_kitsProperties);
        List<Kit> kits = Arrays.asList(OnboardingConstants.CRASHLYTICS_KIT, OnboardingConstants.CRASHLYTICS_NDK_KIT);
        Onboarder kitPropertiesOnboarder = new KitPropertiesOnboarder(kitsCode, kits);

        // A fresh map is built on every call, so each returned onboarder has its own entries.
        Map<String, String> fabricProperties = new HashMap<String, String>();
        fabricProperties.put("enableNDK", "true");
        fabricProperties.put("androidNdkOut", "obj");
        fabricProperties.put("androidNdkLibsOut", "libs");
        Onboarder fabricPropertiesOnboarder = new PropertiesOnboarder(new FileCode(_fabricProperties), "fabric.properties", fabricProperties);

        Onboarder manifestOnboarder = new ManifestOnboarder(
                _manifestProvider,
                Optional.of(apiKey),
                Optional.absent(),
                Optional.absent(),
                USE_FABRIC_API_KEY,
                INJECT_INTERNET_PERMISSION);

        // Given in this order: properties file, kits file, manifest.
        Onboarder onboarder = new ChainedOnboarder(
                fabricPropertiesOnboarder,
                kitPropertiesOnboarder,
                manifestOnboarder);

        return onboarder;
    }
}
