/*
 * Holds the fixed data the onboarding flow uses to add SDK kits to an Android project: image
 * resource paths, Maven repositories, identifiers, and prebuilt Kit and Feature objects. Feature
 * objects embed code and layout snippets that the code-block factories build from the bundled
 * OnboardingExample texts, so loading this class reads those resources. Manifest edits are
 * described as NodeTemplate paths that run from the root manifest element down to the target node.
 * A static enabled-kit list starts as a copy of DEFAULT_KITS, and enableThirdPartyKit appends
 * members of BETA_KITS to it. getFabricRepository sends beta kits to the authenticated repository
 * and every other kit to FABRIC_REPOSITORY.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.manifest.NodeTemplate;
import com.crashlytics.tools.utils.GradleUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class OnboardingConstants {
    /**
     * Relative resource prefix shared by every IMG_ constant below, so IMGS + "ad.native.png"
     * yields "resources/images/ad.native.png".
     */
    public final static String IMGS = "resources/images/";

    public final static String IMG_DIGITS_FEATURE = IMGS + "feature.digits.logo.small.png";
    public final static String IMG_EMBED_TWEET_FEATURE = IMGS + "feature.embed-tweet.logo.small.png";
    public final static String IMG_TWITTER_SIGN_IN_FEATURE = IMGS + "feature.twitter-sign-in.logo.small.png";
    public final static String IMG_NATIVE_AD = IMGS + "ad.native.png";
    public final static String IMG_BANNER_AD = IMGS + "ad.banner.png";
    public final static String IMG_INTERSTITIAL_AD = IMGS + "ad.interstitial.png";

    public static final String PROGUARD_PATH = "proguard/";

    public static final String MANIFEST_TITLE = "AndroidManifest.xml";
    public static final String JAVA_MAIN_ACTIVITY_NAME = "Start Activity";
    public static final String BUILD_GRADLE_TITLE = "build.gradle";

    /**
     * As a literal it covers the tag's closing '>' and the newline after it, so only text that
     * ends exactly that way matches.
     */
    public static final String LAYOUT_INJECTION_POINT = "tools:context=\".SampleActivity\">\n";

    public static final String FABRIC_PUBLIC_REPOSITORY_URL = "https://maven.fabric.io/public";
    public static final String FABRIC_PRIVATE_REPOSITORY_URL = "https://maven.fabric.io/repo";
    public static final String OLD_FABRIC_REPOSITORY_URL = "https://maven.fabric.io/repo";
    public static final String LEGACY_CRASHLYTICS_REPOSITORY_URL = "http://download.crashlytics.com/maven";

    public static final String FABRIC_AUTH_INTERNAL_USERNAME = "sdk-internal-user";
    public static final String FABRIC_AUTH_INTERNAL_PASSWORD = "FABRIC_AUTH_INTERNAL_PASSWORD_PLACEHOLDER";

    /**
     * Built from the private URL and the internal credential constants; getFabricRepository
     * returns it for any BETA_KITS member even when internal mode is off.
     */
    public static final Repository AUTHENTICATED_FABRIC_REPOSITORY =
            Repository.createAuthenticatedRepository(FABRIC_PRIVATE_REPOSITORY_URL, FABRIC_AUTH_INTERNAL_USERNAME, FABRIC_AUTH_INTERNAL_PASSWORD);

    /**
     * Chosen once, during class initialization, from PluginProperties.isInternalEnabled(); because
     * the field is final, a later change to that setting is not picked up, and FABRIC_PLUGIN
     * captures the same instance.
     */
    public static final Repository FABRIC_REPOSITORY = PluginProperties.isInternalEnabled()
            ? AUTHENTICATED_FABRIC_REPOSITORY
            : Repository.createPublicRepository(FABRIC_PUBLIC_REPOSITORY_URL);
    public static final Repository OLD_FABRIC_REPOSITORY = Repository.createPublicRepository(OLD_FABRIC_REPOSITORY_URL);

    public static final Repository LEGACY_CRASHLYTICS_REPOSITORY =
            Repository.createPublicRepository(LEGACY_CRASHLYTICS_REPOSITORY_URL);

    /**
     * Arguments follow the same order as AUTHENTICATED_FABRIC_REPOSITORY: URL, then user name,
     * then password.
     */
    public static final Repository PROPERTIES_REPOSITORY = Repository.createAuthenticatedRepository(
            "AUTHENTICATED_MAVEN_URL",
            "AUTHENTICATED_MAVEN_USERNAME",
            "AUTHENTICATED_MAVEN_PASSWORD");


    public final static String FABRIC_PACKAGE = "io.fabric.sdk.android";
    public final static String TWITTER_PACKAGE = "com.twitter.sdk.android";
    public final static String CRASHLYTICS_PACKAGE = "com.crashlytics.android";
    public final static String CRASHLYTICS_NDK_PACKAGE = "com.crashlytics.android.ndk";
    public final static String MOPUB_PACKAGE = "com.mopub.common";
    public final static String DIGITS_PACKAGE = "com.digits.sdk.android";
    public final static String OPTIMIZELY_PACKAGE = "com.optimizely.kit";


    /**
     * Each is a package plus a dot plus the simple class name that startClass returns, so
     * getStartMethod always receives a matching simple and qualified pair.
     */
    public final static String CRASHLYTICS_FULLY_QUALIFIED = CRASHLYTICS_PACKAGE + ".Crashlytics";
    public final static String FABRIC_FULLY_QUALIFIED = FABRIC_PACKAGE + ".Fabric";

    /**
     * Package and simple-class pairs used only by the Kit definitions below; STRIPE_KIT and
     * AWS_KIT pass Optional.absent() instead of one of these.
     */
    private static final KitClass CRASHLYTICS_CLASS = new KitClass(CRASHLYTICS_PACKAGE, "Crashlytics");
    private static final KitClass CRASHLYTICS_NDK_CLASS = new KitClass(CRASHLYTICS_NDK_PACKAGE, "CrashlyticsNdk");
    private static final KitClass TWITTER_CLASS = new KitClass(TWITTER_PACKAGE, "Twitter");
    private static final KitClass DIGITS_CLASS = new KitClass(DIGITS_PACKAGE, "Digits");
    private static final KitClass MOPUB_CLASS = new KitClass(MOPUB_PACKAGE, "MoPub");
    private static final KitClass OPTIMIZELY_CLASS = new KitClass(OPTIMIZELY_PACKAGE, "OptimizelyKit");

    /**
     * Maven group ids passed to the Kit constructors; CRASHLYTICS_KIT and CRASHLYTICS_NDK_KIT
     * share one group and differ only by artifact id.
     */
    private static final String CRASHLYTICS_SDK_GROUP_ID = "com.crashlytics.sdk.android";
    private static final String TWITTER_SDK_GROUP_ID = "com.twitter.sdk.android";
    private static final String DIGITS_SDK_GROUP_ID = "com.digits.sdk.android";
    private static final String MOPUB_SDK_GROUP_ID = "com.mopub.sdk.android";
    private static final String OPTIMIZELY_SDK_GROUP_ID = "com.optimizely";

    private static final String STRIPE_GROUP_ID = "com.stripe";

    /**
     * The legacy group differs from CRASHLYTICS_SDK_GROUP_ID while the artifact id is the same,
     * which is why isCrashlyticsKit checks both CRASHLYTICS_KIT and LEGACY_CRASHLYTICS_KIT.
     */
    private static final String CRASHLYTICS_LEGACY_GROUP_ID = "com.crashlytics.android";

    private static final String CRASHLYTICS_ARTIFACT_ID = "crashlytics";
    private static final String CRASHLYTICS_NDK_ARTIFACT_ID = "crashlytics-ndk";
    private static final String TWITTER_ARTIFACT_ID = "twitter";
    private static final String DIGITS_ARTIFACT_ID = "digits";
    private static final String MOPUB_ARTIFACT_ID = "mopub";
    private static final String OPTIMIZELY_ARTIFACT_ID = "optimizely-kit";
    private static final String STRIPE_ARTIFACT_ID = "stripe-android";

    /**
     * The first two ids are TWITTER_PACKAGE plus ".crashlytics" or ".crashlytics-ndk", so they sit
     * under that prefix rather than under CRASHLYTICS_PACKAGE.
     */
    private static final String CRASHLYTICS_BACKEND_FEATURE_ID = TWITTER_PACKAGE + ".crashlytics";
    private static final String CRASHLYTICS_NDK_BACKEND_FEATURE_ID = TWITTER_PACKAGE + ".crashlytics-ndk";
    private static final String TWITTER_BACKEND_FEATURE_ID = TWITTER_PACKAGE;
    private static final String DIGITS_BACKEND_FEATURE_ID = DIGITS_PACKAGE;
    private static final String MOPUB_BACKEND_FEATURE_ID = MOPUB_PACKAGE;
    private static final String OPTIMIZELY_BACKEND_FEATURE_ID = OPTIMIZELY_PACKAGE + ".OptimizelyKit";

    /**
     * Formed as group id, a dot, then artifact id, the same shape AWS_KIT spells out literally.
     */
    private static final String STRIPE_BACKED_FEATURE_ID = STRIPE_GROUP_ID + "." + STRIPE_ARTIFACT_ID;

    /**
     * Scope and type strings that are paired with a display label in KeyName to build each kit's
     * account key list.
     */
    public static final String STRIPE_KEY_SCOPE = "primary";
    public static final String STRIPE_KEY_TYPE = "publishable";

    public static final String OPTIMIZELY_KEY_SCOPE = "primary";
    public static final String OPTIMIZELY_KEY_TYPE = "socket_token";

    public static final String TWITTER_KEY_SCOPE = "primary";
    public static final String TWITTER_SECRET_TYPE = "secret";
    public static final String TWITTER_KEY_TYPE  = "consumer_key";

    /**
     * Fixed-size list shared by DIGITS_KIT and TWITTER_KIT; both entries use scope "primary", with
     * types "consumer_key" and "secret".
     */
    public static final List<KeyName> TWITTER_KEYS = Arrays.asList(
            new KeyName(TWITTER_KEY_SCOPE, TWITTER_KEY_TYPE, "Twitter Key"),
            new KeyName(TWITTER_KEY_SCOPE, TWITTER_SECRET_TYPE, "Twitter Secret"));

    // Legacy
    public static final Kit LEGACY_CRASHLYTICS_KIT = Kit.createLegacyKit(
            CRASHLYTICS_BACKEND_FEATURE_ID,
            CRASHLYTICS_LEGACY_GROUP_ID,
            CRASHLYTICS_ARTIFACT_ID,
            "1.+",
            CRASHLYTICS_CLASS,
            "Crashlytics"
           );

    // Features
    public final static Feature TWITTER_EMBED_TWEET = new Feature(
            IMG_EMBED_TWEET_FEATURE,
            "Embed Tweets",
            "Embed tweets in your app with just a few lines of code.",
            "https://dev.twitter.com",
            Optional.<CodeChange>absent(),
            Optional.<CodeChange>of(TwitterSyndicationCodeBlockFactory.getManualLayoutDirections(OnboardingExample.MAIN_LAYOUT.get()))
    );

    /**
     * Feature arguments in order: image, title, description, link, optional activity code change,
     * optional layout change; both snippets are generated from OnboardingExample text while the
     * class initializes.
     */
    public static final Feature TWITTER_SIGN_IN = new Feature(
            IMG_TWITTER_SIGN_IN_FEATURE,
            "Log in with Twitter",
            "Let your users sign in with their Twitter accounts using single-sign-in to enable full access to the Twitter API.",
            "https://dev.twitter.com",
            Optional.<CodeChange>of(TwitterAuthCodeBlockFactory.getManualCodeDirections(OnboardingExample.ACTIVITY.get())),
            Optional.<CodeChange>of(TwitterAuthCodeBlockFactory.getManualLayoutDirections(OnboardingExample.MAIN_LAYOUT.get()))
    );

    /**
     * The three ad features make the same factory calls and differ in MoPubAdType and layout
     * snippet; the indent string "\n        " starts the inserted view on a new line with eight
     * spaces.
     */
    public static final Feature MOPUB_NATIVE = new Feature(
            IMG_NATIVE_AD,
            "Native",
            "Display native ads in your app.",
            "",
            Optional.<CodeChange>of(MoPubCodeBlockFactory.getManualCodeDirections(OnboardingExample.ACTIVITY.get(), MoPubAdType.Native)),
            Optional.<CodeChange>of(MoPubCodeBlockFactory.getManualLayoutDirections(OnboardingExample.MAIN_LAYOUT.get(),
                    MoPubCodeBlockFactory.getMoPubSampleListView("\n        ")))
    );

    public static final Feature MOPUB_BANNER = new Feature(
            IMG_BANNER_AD,
            "Banner",
            "Display a banner ad in your app.",
            "",
            Optional.<CodeChange>of(MoPubCodeBlockFactory.getManualCodeDirections(OnboardingExample.ACTIVITY.get(), MoPubAdType.Banner)),
            Optional.<CodeChange>of(MoPubCodeBlockFactory.getManualLayoutDirections(OnboardingExample.MAIN_LAYOUT.get(),
                    MoPubCodeBlockFactory.getMoPubBannerAd("\n        ")))
    );

    /**
     * Only a code change is supplied here; the layout Optional is absent, unlike the native and
     * banner features.
     */
    public static final Feature MOPUB_INTERSTITIAL = new Feature(
            IMG_INTERSTITIAL_AD,
            "Fullscreen",
            "Display a fullscreen ad<br>in your app.",
            "",
            Optional.<CodeChange>of(MoPubCodeBlockFactory.getManualCodeDirections(OnboardingExample.ACTIVITY.get(), MoPubAdType.Interstitial)),
            Optional.<CodeChange>absent()
    );

    // Kits
    public final static Kit DIGITS_KIT = new Kit(
            DIGITS_BACKEND_FEATURE_ID,
            DIGITS_SDK_GROUP_ID,
            DIGITS_ARTIFACT_ID,
            "1.4.0",
            "Digits",
            Optional.<KitClass>of(DIGITS_CLASS),
            Feature.featureless(),
            Optional.<String>absent(),
            Optional.<String>of("digits"),
            Optional.<String>of("resources/images/kit.digits.png"),
            Optional.<String>of("https://dev.twitter.com/twitter-kit/android/digits"),
            Optional.<String>of("Add phone number signup and login to your app with just a few lines of code."),
            true,
            true,
            true,
            TWITTER_KEYS
    );

    /**
     * Kit arguments in order: backend id, group id, artifact id, default version, pretty name, kit
     * class, features, args, terms key, image path, learn-more link, description, then isAar,
     * hasProguardConfiguration and hasAutomaticAccountProvisioning, then account key names,
     * matching the getters that mergeKitDetailToKit reads. This kit has no proguard file and no
     * provisioned keys, hence the empty key list.
     */
    public final static Kit CRASHLYTICS_KIT = new Kit(
            CRASHLYTICS_BACKEND_FEATURE_ID,
            CRASHLYTICS_SDK_GROUP_ID,
            CRASHLYTICS_ARTIFACT_ID,
            "2.3.0",
            "Crashlytics",
            Optional.<KitClass>of(CRASHLYTICS_CLASS),
            Feature.featureless(),
            Optional.<String>absent(),
            Optional.<String>of("crashlytics"),
            Optional.<String>of("resources/images/kit.crashlytics.png"),
            Optional.<String>of("https://dev.twitter.com/crashlytics"),
            Optional.<String>of("Lightweight & Powerful crash reporting. Now with <b>Answers</b>, analytics you don't need to analyze."),
            true,
            false,
            false,
            Collections.<KeyName>emptyList()
    );

    /**
     * Every display Optional is absent, and the kit is in neither DEFAULT_KITS nor BETA_KITS, so
     * enableThirdPartyKit cannot add it to the enabled list.
     */
    public final static Kit CRASHLYTICS_NDK_KIT = new Kit(
            CRASHLYTICS_NDK_BACKEND_FEATURE_ID,
            CRASHLYTICS_SDK_GROUP_ID,
            CRASHLYTICS_NDK_ARTIFACT_ID,
            "1.0.0",
            "Crashlytics NDK",
            Optional.<KitClass>of(CRASHLYTICS_NDK_CLASS),
            Feature.featureless(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            true,
            false,
            false,
            Collections.<KeyName>emptyList()
    );

    /**
     * Sets.newHashSet gives a mutable set whose iteration order is unspecified, so the two
     * features need not appear in the order written.
     */
    public final static Kit TWITTER_KIT = new Kit(
            TWITTER_BACKEND_FEATURE_ID,
            TWITTER_SDK_GROUP_ID,
            TWITTER_ARTIFACT_ID,
            "1.4.0",
            "Twitter",
            Optional.<KitClass>of(TWITTER_CLASS),
            Sets.newHashSet(TWITTER_EMBED_TWEET, TWITTER_SIGN_IN),
            Optional.<String>of("authConfig"),
            Optional.<String>of("twitter"),
            Optional.<String>of("resources/images/kit.twitter.png"),
            Optional.<String>of("https://dev.twitter.com/twitter-kit"),
            Optional.<String>of("Integrate Log in with Twitter, embed Tweets, and leverage the Twitter API."),
            true,
            true,
            true,
            TWITTER_KEYS
    );

    /**
     * Has a proguard configuration but no automatic provisioning, so it carries no account key
     * names.
     */
    public final static Kit MOPUB_KIT = new Kit(
            MOPUB_BACKEND_FEATURE_ID,
            MOPUB_SDK_GROUP_ID,
            MOPUB_ARTIFACT_ID,
            "3.5.0",
            "MoPub",
            Optional.<KitClass>of(MOPUB_CLASS),
            Sets.newHashSet(MOPUB_NATIVE, MOPUB_BANNER, MOPUB_INTERSTITIAL),
            Optional.<String>absent(),
            Optional.<String>of("mopub"),
            Optional.<String>of("resources/images/kit.mopub.png"),
            Optional.<String>of("https://dev.twitter.com/mopub"),
            Optional.<String>of("Monetize your app with the world's most powerful ads platform."),
            true,
            true,
            false,
            Collections.<KeyName>emptyList()
    );

    /**
     * Has no kit class, but automatic provisioning is on, with one key of type "publishable"; as a
     * BETA_KITS member it resolves to AUTHENTICATED_FABRIC_REPOSITORY.
     */
    public final static Kit STRIPE_KIT = new Kit(
            STRIPE_BACKED_FEATURE_ID,
            STRIPE_GROUP_ID,
            STRIPE_ARTIFACT_ID,
            "1.0.1",
            "Stripe",
            Optional.<KitClass>absent(),
            Feature.featureless(),
            Optional.<String>absent(),
            Optional.<String>of("stripe"),
            Optional.<String>of("resources/images/kit.stripe.png"),
            Optional.<String>of("https://stripe.com/docs"),
            Optional.<String>of("Featured-packed payments"),
            true,
            false,
            true,
            Arrays.asList(new KeyName(STRIPE_KEY_SCOPE, STRIPE_KEY_TYPE, "Stripe Key"))
    );

    /**
     * Passes "getApplication()" as its args value where TWITTER_KIT passes "authConfig"; its
     * single key uses type "socket_token".
     */
    public final static Kit OPTIMIZELY_KIT = new Kit(
            OPTIMIZELY_BACKEND_FEATURE_ID,
            OPTIMIZELY_SDK_GROUP_ID,
            OPTIMIZELY_ARTIFACT_ID,
            "0.1.3",
            "Optimizely",
            Optional.<KitClass>of(OPTIMIZELY_CLASS),
            Feature.featureless(),
            Optional.<String>of("getApplication()"),
            Optional.<String>of("optimizely"),
            Optional.<String>of("resources/images/kit.optimizely.png"),
            Optional.<String>of("http://developers.optimizely.com"),
            Optional.<String>of("Make every experience count."),
            true,
            false,
            true,
            Arrays.asList(new KeyName(OPTIMIZELY_KEY_SCOPE, OPTIMIZELY_KEY_TYPE, "Optimizely Key"))
    );

    /**
     * The only Kit built here with new Kit whose isAar flag is false; it also has no kit class, no
     * proguard file and no keys.
     */
    public final static Kit AWS_KIT = new Kit(
            "com.amazonaws.aws-android-sdk-core",
            "com.amazonaws",
            "aws-android-sdk-core",
            "2.2.2",
            "AWS",
            Optional.<KitClass>absent(),
            Feature.featureless(),
            Optional.<String>absent(),
            Optional.<String>of("aws"),
            Optional.<String>of("resources/images/kit.aws.png"),
            Optional.<String>of("http://docs.aws.amazon.com/mobile/sdkforandroid/developerguide/"),
            Optional.<String>of("Build high quality mobile apps quickly and easily."),
            false,
            false,
            false,
            Collections.<KeyName>emptyList()
    );

    public static final String TWITTER_AUTH_IMPORT = "com.twitter.sdk.android.core.TwitterAuthConfig";
    public static final String TWITTER_CORE_IMPORT = "com.twitter.sdk.android.core.TwitterCore";

    // Sets of default kits, etc.
    public static final List<Kit> DEFAULT_KITS = Arrays.asList(CRASHLYTICS_KIT, TWITTER_KIT, DIGITS_KIT, MOPUB_KIT);
    /**
     * Drives both enableThirdPartyKit and getFabricRepository; membership is tested with
     * List.contains, so it relies on Kit equality.
     */
    public static final List<Kit> BETA_KITS = Arrays.asList(OPTIMIZELY_KIT, STRIPE_KIT, AWS_KIT);

    /**
     * Copied into an ArrayList because Arrays.asList lists have a fixed size, and add on
     * DEFAULT_KITS would throw UnsupportedOperationException. The list is static and shared, with
     * no synchronization.
     */
    private static List<Kit> enabledKits = new ArrayList<Kit>(DEFAULT_KITS);

    /**
     * Gives an attribute name in the Android resource namespace with prefix "android"; QName
     * equality compares namespace URI and local part but not prefix.
     */
    private static QName getAndroidNamespaceTag(String name) {
        return new QName("http://schemas.android.com/apk/res/android", name, "android");
    }

    /**
     * Element names such as manifest and application carry no namespace, so these QNames have an
     * empty namespace URI.
     */
    private static QName getEmptyNamespaceTag(String name) {
        return new QName(name);
    }

    /**
     * android:value is the companion to the android:name maps below, which identify the meta-data
     * entries.
     */
    public static final QName API_KEY_VALUE_ATTRIBUTE = getAndroidNamespaceTag("value");
    public static final QName ACTIVITY_CONFIG_KEY = getAndroidNamespaceTag("configChanges");

    /**
     * Each single-entry map sets android:name on the meta-data node to that kit's key name.
     */
    public static final Map<QName, Optional<String>> API_KEY_ATTRIBUTES_FABRIC = ImmutableMap.of(
            getAndroidNamespaceTag("name"),
            Optional.of("io.fabric.ApiKey")
    );
    public static final Map<QName, Optional<String>> API_KEY_ATTRIBUTES_OPTIMIZELY = ImmutableMap.of(
            getAndroidNamespaceTag("name"),
            Optional.of("optimizely_api_key")
    );
    public static final Map<QName, Optional<String>> API_KEY_ATTRIBUTES_CRASHLYTICS = ImmutableMap.of(
            getAndroidNamespaceTag("name"),
            Optional.of("com.crashlytics.ApiKey")
    );

    /**
     * Each list is a path from the root element downward; only the last node carries attributes,
     * so the upper nodes are identified by tag alone.
     */
    public static final List<NodeTemplate> API_KEY_NODE_TEMPLATE_FABRIC = Arrays.asList(
            new NodeTemplate(getEmptyNamespaceTag("manifest")),
            new NodeTemplate(getEmptyNamespaceTag("application")),
            new NodeTemplate(getEmptyNamespaceTag("meta-data"), API_KEY_ATTRIBUTES_FABRIC));

    public static final List<NodeTemplate> API_KEY_NODE_TEMPLATE_OPTIMIZELY = Arrays.asList(
            new NodeTemplate(getEmptyNamespaceTag("manifest")),
            new NodeTemplate(getEmptyNamespaceTag("application")),
            new NodeTemplate(getEmptyNamespaceTag("meta-data"), API_KEY_ATTRIBUTES_OPTIMIZELY));

    public static final List<NodeTemplate> API_KEY_NODE_TEMPLATE_CRASHLYTICS = Arrays.asList(
            new NodeTemplate(getEmptyNamespaceTag("manifest")),
            new NodeTemplate(getEmptyNamespaceTag("application")),
            new NodeTemplate(getEmptyNamespaceTag("meta-data"), API_KEY_ATTRIBUTES_CRASHLYTICS));

    public static final String GRADLE_PROPERTIES_TITLE = "gradle.properties";
    public static final String FABRIC_PROPERTIES_FILE = "fabric.properties";
    public static final String KITS_PROPERTIES_TITLE = "kits.properties";

    /**
     * Only two levels are needed because uses-permission sits directly under manifest; for
     * example, "android.permission.INTERNET" gives manifest, then uses-permission with
     * android:name set to that value.
     */
    public static List<NodeTemplate> getPermissionTag(String permissionName) {
        return Arrays.asList(
                new NodeTemplate(getEmptyNamespaceTag("manifest")),
                new NodeTemplate(getEmptyNamespaceTag("uses-permission"),
                        ImmutableMap.of(getAndroidNamespaceTag("name"), Optional.of(permissionName))
                ));
    }

    /**
     * Three levels, because an activity sits under application; activityName becomes the
     * android:name of the last node.
     */
    public static List<NodeTemplate> getActivityTag(String activityName) {
        return Arrays.asList(
                new NodeTemplate(getEmptyNamespaceTag("manifest")),
                new NodeTemplate(getEmptyNamespaceTag("application")),
                new NodeTemplate(getEmptyNamespaceTag("activity"),
                        ImmutableMap.of(getAndroidNamespaceTag("name"), Optional.of(activityName))
                ));
    }

    /**
     * Passed as the last argument of NestedMethodInvocation in getStartMethod.
     */
    public static final String METHOD_SEARCHED = "onCreate";
    public static final String DEFAULT_CONTEXT = "this";


    public static final String FABRIC_PLUGIN_DEPENDENCY = "io.fabric.tools:gradle";
    public static final String BUILDSCRIPT_DEPENDENCY_BARE = "com.crashlytics.tools.gradle:crashlytics-gradle";

    /**
     * The older plugin is resolved from the legacy repository, while FABRIC_PLUGIN uses
     * FABRIC_REPOSITORY as fixed at class initialization.
     */
    public static final PluginDescriptor CRASHLYTICS_PLUGIN = new PluginDescriptor(LEGACY_CRASHLYTICS_REPOSITORY,
            BUILDSCRIPT_DEPENDENCY_BARE,
            "crashlytics"
    );

    public static final PluginDescriptor FABRIC_PLUGIN = new PluginDescriptor(FABRIC_REPOSITORY,
            FABRIC_PLUGIN_DEPENDENCY,
            "io.fabric"
    );

    public static final String FABRIC_DEPENDENCY_CANONICAL = "io.fabric.sdk.android:fabric:1.3.4";
    public static final String FABRIC_DEPENDENCY = "compile ('" + FABRIC_DEPENDENCY_CANONICAL + "@aar') {\n"
            + GradleUtils.getTabs(1) + "transitive = true;\n}";

    /**
     * Returns false for null; otherwise it matches either the current or the legacy artifact
     * through isSameArtifact.
     */
    public static boolean isCrashlyticsKit(Kit kit) {
        return kit != null && (kit.isSameArtifact(CRASHLYTICS_KIT) || kit.isSameArtifact(LEGACY_CRASHLYTICS_KIT));
    }

    /**
     * true gives "Fabric" and false gives "Crashlytics"; startMethod and startClassFullyQualified
     * use the same switch.
     */
    public static String startClass(boolean splashKitsEnabled) {
        return splashKitsEnabled ? "Fabric" : "Crashlytics";
    }

    public static String startMethod(boolean splashKitsEnabled) {
        return splashKitsEnabled ? "with" : "start";
    }

    /**
     * For true this yields class Fabric, FABRIC_FULLY_QUALIFIED, method "with", searched inside
     * "onCreate"; for false, Crashlytics, CRASHLYTICS_FULLY_QUALIFIED, "start" and "onCreate".
     */
    public static NestedMethodInvocation getStartMethod(boolean splashKitsEnabled) {
        return new NestedMethodInvocation(
                startClass(splashKitsEnabled),
                startClassFullyQualified(splashKitsEnabled),
                startMethod(splashKitsEnabled),
                METHOD_SEARCHED
        );
    }

    public static String startClassFullyQualified(boolean splashKitsEnabled) {
        return splashKitsEnabled ? FABRIC_FULLY_QUALIFIED : CRASHLYTICS_FULLY_QUALIFIED;
    }

    /**
     * Identity, coordinates, class, features, image, flags and keys come from kit, while version,
     * name, learn-more link and description come from kitDetail. A null learnMoreUrl becomes
     * absent, but Guava's Optional.of throws NullPointerException if kitDetail.description is
     * null.
     */
    public static Kit mergeKitDetailToKit(KitDetail kitDetail, Kit kit) {
        return new Kit(kit.getBackendIdentifier(),
                kit.getGroupId(),
                kit.getArtifactId(),
                kitDetail.latestReleaseIdentifier,
                kitDetail.name,
                kit.getKitClass(),
                kit.getFeatures(),
                Optional.of(kit.getArgs()),
                Optional.of(kit.getTermsKey()),
                kit.getImagePath(),
                (kitDetail.learnMoreUrl != null ?
                        Optional.of(kitDetail.learnMoreUrl.toString()) :
                        Optional.<String>absent()),
                Optional.of(kitDetail.description),
                kit.isAar(),
                kit.hasProguardConfiguration(),
                kit.hasAutomaticAccountProvisioning(),
                kit.getAccountKeyNames());
    }

    /**
     * "all", in any case, adds every beta kit; otherwise only a kit whose pretty name matches
     * ignoring case is added. The contains check stops repeated calls from adding duplicates, and
     * an unknown name only logs. A null argument throws NullPointerException after the first log
     * line, and the second log line prints the argument rather than the kit's name.
     */
    public static void enableThirdPartyKit(String thirdPartyKit) {
        DeveloperTools.logD("Enabling 3PK: " + thirdPartyKit);
        for (Kit kit : BETA_KITS) {
            if ((thirdPartyKit.equalsIgnoreCase("all") || kit.getPrettyName().equalsIgnoreCase(thirdPartyKit))
                    && !enabledKits.contains(kit)) {
                DeveloperTools.logD("Enabled 3PK: " + thirdPartyKit);
                enabledKits.add(kit);
            }
        }
    }

    /**
     * Returns the live static list rather than a copy, so callers see later enableThirdPartyKit
     * additions.
     */
    public static List<Kit> getEnabledKits() {
        return enabledKits;
    }

    /**
     * A kit outside BETA_KITS gets FABRIC_REPOSITORY, which is itself the authenticated repository
     * when internal mode was on at class initialization.
     */
    public static Repository getFabricRepository(Kit kit) {
        if (BETA_KITS.contains(kit)) {
            return AUTHENTICATED_FABRIC_REPOSITORY;
        } else {
            return FABRIC_REPOSITORY;
        }
    }

}
