/*
 * Holds a kit's identity (group and artifact ids), its version and its onboarding metadata in
 * immutable fields, and renders them into the Gradle dependency forms that the onboarding code
 * writes. A kit is built in one of three ways: through the full constructor; through
 * createLegacyKit, which supplies a kit class and leaves every other option absent or false; or
 * through cloneWithVersion, which copies another kit under a new version. Equality and hashing use
 * only the group and artifact ids, so two kits that differ only in version are equal. Dependencies
 * render as group:artifact:version, with an @aar suffix for aar kits.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleUtils;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.semver.Version;

/**
 * Represents metadata about a kit (package, maven version, etc), and supports operations that
 * correspond to adding those kits to a project.
 */
public class Kit {
    /**
     * Shared comparator for version strings, not for kits. Each string is parsed as a semantic
     * version before comparing, so ordering follows semver rules rather than text order.
     */
    public static final VersionComparator COMPARATOR = new VersionComparator();

    private final String _id;
    private final String _groupId;
    private final String _artifactId;
    private final String _version;
    private final String _prettyName;
    private final Optional<KitClass> _kitClass;
    private final Set<Feature> _features;

    private final boolean _isAar;
    private final boolean _hasProguardConfiguration;
    private final Optional<String> _args;
    private final Optional<String> _termsKey;
    private final Optional<String> _imagePath;
    private final Optional<String> _learnMoreUrl;
    private final Optional<String> _description;
    private final List<KeyName> _keyNames;

    private final boolean _hasAutomaticAccountProvisioning;

    /**
     * Builds a kit that carries a kit class but has no features, no optional text, no aar
     * packaging, no ProGuard configuration, no automatic provisioning and no account key names.
     */
    public static Kit createLegacyKit(
        String id, String groupId, String artifactId, String version, KitClass kitClass,
        String prettyName) {
        return new Kit(
            id,
            groupId,
            artifactId,
            version,
            prettyName,
            Optional.of(kitClass),
            Feature.featureless(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            Optional.<String>absent(),
            false,
            false,
            false, Collections.<KeyName>emptyList());
    }

    /**
     * Stores each argument exactly as given, so the features set and the key names list are the
     * caller's own collections, shared with the kit.
     */
    public Kit(String id,
               String groupId,
               String artifactId,
               String version,
               String prettyName,
               Optional<KitClass> kitClass,
               Set<Feature> features,
               Optional<String> args,
               Optional<String> termsKey,
               Optional<String> imagePath,
               Optional<String> learnMoreUrl,
               Optional<String> description,
               boolean isAar,
               boolean hasProguardConfiguration,
               boolean hasAutomaticAccountProvisioning,
               List<KeyName> keyNames) {
        _id = id;
        _groupId = groupId;
        _artifactId = artifactId;
        _version = version;
        _prettyName = prettyName;
        _kitClass = kitClass;
        _features = features;
        _args = args;
        _termsKey = termsKey;
        _imagePath = imagePath;
        _learnMoreUrl = learnMoreUrl;
        _description = description;
        _isAar = isAar;
        _hasProguardConfiguration = hasProguardConfiguration;
        _hasAutomaticAccountProvisioning = hasAutomaticAccountProvisioning;
        _keyNames = keyNames;
    }

    public String getBackendIdentifier() {
        return _id;
    }

    /**
     * Returns the most essentially coherent human-recognizable string for this entity that will
     * uniquely identify it.
     * @return String
     */
    public String getPackageName() {
        // Joins group and artifact with a dot and leaves out the version; for group com.example
        // and artifact lib this gives com.example.lib.
        return _groupId + "." + _artifactId;
    }

    public String getGroupId() {
        return _groupId;
    }

    public String getArtifactId() {
        return _artifactId;
    }

    public String getVersion() {
        return _version;
    }

    public String getPrettyName() {
        return _prettyName;
    }

    public String getArgs() {
        // An absent value reads as an empty string, so callers cannot tell absence from an
        // explicit empty value.
        return _args.or("");
    }

    public String getTermsKey() {
        return _termsKey.or("");
    }

    public Optional<String> getImagePath() {
        return _imagePath;
    }

    public Optional<String> getLearnMoreUrl() {
        return _learnMoreUrl;
    }

    public Optional<String> getDescription() {
        return _description;
    }

    public Optional<KitClass> getKitClass() {
        return _kitClass;
    }

    public Set<Feature> getFeatures() {
        return _features;
    }

    public boolean hasAutomaticAccountProvisioning() {
        return _hasAutomaticAccountProvisioning;
    }

    public boolean isAar() {
        return _isAar;
    }

    public List<KeyName> getAccountKeyNames() {
        return _keyNames;
    }

    /**
     * Returns the string corresponding to a dependency in gradle-speak. This includes the compile
     * method call, and - if this is an aar dependency - the closure that represents the aar
     * dependency
     */
    public String getGradleDependencyString(String lineSeparator) {
        // Example: com.example:lib at version 1.0 gives compile 'com.example:lib:1.0' when not an
        // aar. As an aar it gives compile('com.example:lib:1.0@aar') {, then a line indented one
        // tab level holding transitive = true;, then a closing brace, with the lines joined by
        // lineSeparator.
        return wrap(getBareGradleDependencyString(), lineSeparator, _isAar);
    }

    /**
     * Returns a string that corresponds to a dependency in gradle-speak. This includes the compile
     * method call, and - if this is an aar dependency - the closure that represents the aar
     * dependency
     *
     * @param lineSeparator string to separate lines
     * @param isAar         whether to include the closure, if the params are relevant to an aar file
     * @return String
     */
    private static String wrap(String bareGradleDependencyString, String lineSeparator,
                               boolean isAar) {
        return !isAar
               ? "compile '" + bareGradleDependencyString + "'"
               : "compile('" + bareGradleDependencyString + "') {" + lineSeparator
                 + GradleUtils.getTabs(1) + "transitive = true;" + lineSeparator + "}";
    }

    /**
     * Returns the parameters provided to the dependency closure that represents this kit.
     *
     * @see #getGradleDependencyString(String)
     */
    public String getBareGradleDependencyString() {
        // Appends the version and, for aar kits, the @aar classifier to group:artifact, for
        // example com.example:lib:1.0@aar.
        return getUnversionedBareGradleDependencyString() + ":"
               + _version + (_isAar ? "@aar" : "");
    }

    public String getUnversionedBareGradleDependencyString() {
        // KitPropertiesParser searches for this group:artifact form followed by a colon to find a
        // kit's line in kits.properties.
        return _groupId + ":" + _artifactId;
    }

    public boolean isSameArtifact(Kit other) {
        // Matches on artifact and group only, the same test that equals uses, so the version plays
        // no part.
        return getArtifactId().equals(other.getArtifactId())
               && getGroupId().equals(other.getGroupId());
    }

    public boolean hasProguardConfiguration() {
        return _hasProguardConfiguration;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof Kit)) {
            return false;
        }
        Kit kit = (Kit) o;
        // The version and every other field are ignored, so a kit and its cloneWithVersion copy
        // are equal; hashCode combines the same two fields to keep the equals contract.
        return _artifactId.equals(kit._artifactId) && _groupId.equals(kit._groupId);
    }

    @Override
    public int hashCode() {
        int result = _groupId.hashCode();
        result = 31 * result + _artifactId.hashCode();
        return result;
    }

    public static class VersionComparator implements Comparator<String> {
        @Override
        public int compare(String v1, String v2) {
            Version version1 = Version.parse(v1);
            Version version2 = Version.parse(v2);
            return version1.compareTo(version2);
        }
    }

    /**
     * Copies every field except the version. Because getArgs and getTermsKey turn absent values
     * into empty strings, the copy holds present empty strings where the source had none. The
     * features set and the key names list are shared with the source.
     */
    public static Kit cloneWithVersion(Kit kit, String newVersion) {
        return new Kit(
            kit.getBackendIdentifier(),
            kit.getGroupId(),
            kit.getArtifactId(),
            newVersion,
            kit.getPrettyName(),
            kit.getKitClass(),
            kit.getFeatures(),
            Optional.fromNullable(kit.getArgs()),
            Optional.fromNullable(kit.getTermsKey()),
            kit.getImagePath(),
            kit.getLearnMoreUrl(),
            kit.getDescription(),
            kit.isAar(),
            kit.hasProguardConfiguration(),
            kit.hasAutomaticAccountProvisioning(),
            kit.getAccountKeyNames()
        );
    }

}
