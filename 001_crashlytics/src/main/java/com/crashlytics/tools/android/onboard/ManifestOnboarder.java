/*
 * Builds the edits that bring an Android manifest in line with onboarding needs: an optional
 * INTERNET permission, an optional API key metadata node, and extra entries for the MoPub and
 * Optimizely kits. getManifestChanges collects these as expressions on one ExpressionBuilder,
 * applies them to an environment wrapping a ModifiableManifest, and returns the single CodeChange
 * the manifest records. getCodeChanges runs this against the project manifest from the provider,
 * while getCodeChangeDirections runs it against a bundled example manifest. Both get their line
 * separators from getLineSeparator through getLineSeparatorFunction, so a subclass can override
 * how the separator is chosen.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableManifest;
import com.crashlytics.tools.android.onboard.dsl.ModifiableManifest;
import com.crashlytics.tools.android.onboard.dsl.classtransform.ExpressionBuilder;
import com.crashlytics.tools.android.onboard.dsl.general.EnvironmentFactory;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.android.onboard.dsl.manifest.ManifestExpressionBuilder;
import com.crashlytics.tools.android.onboard.dsl.manifest.NodeTemplate;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

/**
 * Manipulates an android manifest so that it should be compatible with the specified kit
 *
 * @see EmptyOnboarder
 */
public class ManifestOnboarder extends EmptyOnboarder {
    private final ManifestProvider _manifestProvider;
    private final Optional<Kit> _kit;

    private final boolean _injectInternetPermission;
    /**
     * Also read by subclasses. When present, it is written as the value attribute of an API key
     * metadata node.
     */
    protected final Optional<String> _apiKeyToInject;
    /**
     * When true, selects the Fabric API key template instead of the Crashlytics one.
     */
    private final boolean _useFabricApiKey;
    /**
     * Used only for the Optimizely kit, to supply its socket token.
     */
    private final Optional<KitAccount> _kitAccountToken;
    public static final String FABRIC_API_KEY = "fabric.apikey";

    /**
     * @param manifestProvider Provides the manifest
     * @param apiKeyToInject Optional crashlytics api key to inject
     * @param kit Optional kit described by this manifest
     */
    public ManifestOnboarder(ManifestProvider manifestProvider,
                             Optional<String> apiKeyToInject,
                             Optional<Kit> kit,
                             Optional<KitAccount> kitAccountToken,
                             boolean injectInternetPermission,
                             boolean useFabricApiKey) {
        _manifestProvider = manifestProvider;
        _apiKeyToInject = apiKeyToInject;
        _kit = kit;
        _kitAccountToken = kitAccountToken;
        _injectInternetPermission = injectInternetPermission;
        _useFabricApiKey = useFabricApiKey;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        return getManifestChanges(
            DefaultModifiableManifest.create(_manifestProvider, getLineSeparatorFunction())
        );
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        return getManifestChanges(createExample());
    }

    public List<CodeChange> getManifestChanges(ModifiableManifest manifest)
        throws OnboardException {
        DeveloperTools.logD("Getting changes for:" + manifest);

        ExpressionBuilder builder = ExpressionBuilder.create();
        // Common changes are added before kit-specific ones; nothing reaches the manifest until
        // apply runs.
        builder = getCommonChanges(builder);
        builder = getKitChanges(builder);

        builder.apply(EnvironmentFactory.createEnvironment(manifest));
        // The manifest accumulates edits during apply, so its code change can only be read
        // afterwards.
        CodeChange changes = manifest.getCodeChange();
        DeveloperTools.logD("Manifest:" + manifest.toString());
        DeveloperTools.logD("Changes:" + changes.toString());
        return Collections.singletonList(changes);
    }

    private ModifiableManifest createExample() throws OnboardException {
        // Uses a named in-memory manifest, so the directions show the edits on a known sample
        // rather than on the user's file.
        return DefaultModifiableManifest.create(
            new StringManifestProvider("AndroidManifest.xml", OnboardingExample.MANIFEST.get()),
            getLineSeparatorFunction()
        );
    }

    /**
     * Overridable hook; by default the separator is inferred from the contents.
     */
    protected String getLineSeparator(String contents) {
        return FileUtils.getLineSeparator(contents);
    }

    private ExpressionBuilder getCommonChanges(ExpressionBuilder builder) throws OnboardException {
        // If the manifest does not contain the proper permissions, add them
        if (_injectInternetPermission) {
            builder =
                builder.with(
                    ManifestExpressionBuilder.tag(OnboardingConstants.getPermissionTag("android.permission.INTERNET"))
                );
        }

        // If an api key was supplied, insert it into the manifest as metadata
        if (_apiKeyToInject.isPresent()) {
            // The Fabric and Crashlytics templates describe different nodes, but either way the
            // key goes into the API key value attribute.
            List<NodeTemplate> nodeTemplate = _useFabricApiKey
                ? OnboardingConstants.API_KEY_NODE_TEMPLATE_FABRIC
                : OnboardingConstants.API_KEY_NODE_TEMPLATE_CRASHLYTICS;
            builder = builder
                .with(ManifestExpressionBuilder.setAttribute(
                    ManifestExpressionBuilder.tag(nodeTemplate),
                    OnboardingConstants.API_KEY_VALUE_ATTRIBUTE,
                    _apiKeyToInject.get()
                ));
        }

        return builder;
    }

    private ExpressionBuilder getKitChanges(ExpressionBuilder builder) {
        // Make any manifest changes specific to the mopub kit
        if (_kit.isPresent() && OnboardingConstants.MOPUB_KIT.isSameArtifact(_kit.get())) {
            builder = builder.with(getMoPubChanges(builder));
        }
        // Make any manifest changes specific to the optimizely kit
        if (_kit.isPresent() && OnboardingConstants.OPTIMIZELY_KIT.isSameArtifact(_kit.get())) {
            builder = builder.with(getOptimizelyChanges(builder, _kitAccountToken));
        }

        return builder;
    }

    /**
     * Adds the ACCESS_NETWORK_STATE permission and one activity for each entry in the base MoPub
     * activity list.
     */
    private static ExpressionBuilder getMoPubChanges(ExpressionBuilder builder) {
        // Inject required permission for mopub
        builder =
            builder.with(
                ManifestExpressionBuilder.tag(OnboardingConstants.getPermissionTag("android.permission.ACCESS_NETWORK_STATE"))
            );

        // Inject required activities for mopub
        for (ManifestData.ActivityData activity : ManifestData.BASE_MOPUB_ACTIVITIES) {
            builder = builder.with(createActivity(activity));
        }

        return builder;
    }

    private static ExpressionBuilder getOptimizelyChanges(ExpressionBuilder builder,
            Optional<KitAccount> kitAccountToken) {
        // With an account token, the socket_token under the token's primary keys becomes the value
        // attribute of the Optimizely node. Without one, no node is added and only a debug log
        // records the skip.
        if (kitAccountToken.isPresent()) {
            List<NodeTemplate> nodeTemplate = OnboardingConstants.API_KEY_NODE_TEMPLATE_OPTIMIZELY;
            builder = builder
                .with(ManifestExpressionBuilder.setAttribute(
                    ManifestExpressionBuilder.tag(nodeTemplate),
                    OnboardingConstants.API_KEY_VALUE_ATTRIBUTE,
                    kitAccountToken.get().keys.get("primary").get("socket_token")
                    ));
        } else {
            DeveloperTools.logD("Kit's account key was not present. Was the account already configured?");
        }
        return builder;
    }

    /**
     * Each activity tag is keyed by the activity name and receives that activity's configChanges
     * value under the activity config attribute.
     */
    private static Expression<?> createActivity(ManifestData.ActivityData activity) {
        return ManifestExpressionBuilder.setAttribute(
            ManifestExpressionBuilder.tag(OnboardingConstants.getActivityTag(activity.name)),
            OnboardingConstants.ACTIVITY_CONFIG_KEY,
            activity.configChanges
        );
    }

    /**
     * Each call returns a new function that calls getLineSeparator when applied, so a subclass
     * override takes effect.
     */
    public Function<String, String> getLineSeparatorFunction() {
        return new Function<String, String>() {
            @Override
            public String apply(String input) {
                return getLineSeparator(input);
            }
        };
    }
}
