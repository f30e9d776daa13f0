package com.crashlytics.api;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Immutable data holder for organization information.
 */
public class Organization {

    public final static String ENROLLMENT_BETA_DISTRIBUTION = "beta_distribution";

    private final String _id;
    private final String _alias;
    private final String _name;
    private final String _apiKey;
    private final int _appCount;
    private final String _buildSecret;
    private final Map<String, Object> _enrollments;
    private final boolean _sdkEnabled;

    /**
     * Constructs an instance containing organization data.
     *
     * @param id the id for this organization
     * @param alias the alias for this organization
     * @param name the human readable display name for this organization
     * @param apiKey the api key for this organization
     * @param appCount the number of apps in this organization
     * @param buildSecret the build secret for this organization
     * @param enrollments the enrollment data for this organization
     * @param isSdkOrg whether this is an SDK organization
     */
    public Organization(String id, String alias, String name, String apiKey, int appCount, String buildSecret,
            Map<String, Object> enrollments, boolean isSdkOrg) {
        // Alias, name and api key must be non-null and non-empty, since equals and hashCode rely
        // on them; a null one throws NullPointerException here.
        if (alias.isEmpty() || name.isEmpty() || apiKey.isEmpty()) {
            throw new IllegalArgumentException("Unexpected empty parameter: " + alias + ", "
                    + name + ", " + apiKey);
        }
        _id = id;
        _alias = alias;
        _name = name;
        _apiKey = apiKey;
        _appCount = appCount;
        _buildSecret = buildSecret;
        _enrollments = enrollments;
        _sdkEnabled = isSdkOrg;
    }

    @SuppressWarnings("unchecked")
    public Organization(JSONObject json) {
        // The app count is the sum of every value under "apps_counts"; a missing sdk_organization
        // flag counts as false.
        this(
            (String)json.get("id"),
            (String)json.get("alias"),
            (String)json.get("name"),
            (String)json.get("api_key"),
            calculateOrgAppCounts((JSONObject)json.get("apps_counts")),
            (String)json.get("build_secret"),
            new EnrollmentsJsonTransform().createEnrollmentsFrom((JSONObject)json.get("enrollments")),
            Optional.fromNullable((Boolean)json.get("sdk_organization")).or(false).booleanValue()
        );
    }

    /**
     * The JSON must be non-null and every value a Number; for {"a":2,"b":3} the count is 5.
     */
    private static int calculateOrgAppCounts(JSONObject json) {
        int appCount = 0;
        for (Object count : json.values()) {
            appCount += ((Number)count).intValue();
        }
        return appCount;
    }

    public String getAlias() {
        return _alias;
    }

    public String getName() {
        return _name;
    }

    public String getApiKey() {
        return _apiKey;
    }

    public int getAppCount() {
        return _appCount;
    }

    public String getId() {
        return _id;
    }

    public String getBuildSecret() {
        return _buildSecret;
    }

    public boolean enrollmentsEqual(Map<String, Object> other) {
        // Enrollments may be absent, so both sides may be null.
        if (_enrollments == null) {
            return other == null;
        } else {
            return _enrollments.equals(other);
        }
    }

    /**
     * Read-only view; null when the organization has no enrollments.
     */
    public Map<String, Object> getEnrollments() {
        return _enrollments == null ? null : Collections.unmodifiableMap(_enrollments);
    }

    public boolean isBetaDistibutionEnabled() {
        if (_enrollments == null) {
            return false;
        }
        final Object enrollment = _enrollments.get(ENROLLMENT_BETA_DISTRIBUTION);
        // Any value whose text is "true", in any case, enables beta distribution; anything else,
        // or no entry, disables it.
        return enrollment == null ? false : Boolean.parseBoolean(enrollment.toString());
    }

    public boolean isSdkOrganization() {
        return _sdkEnabled;
    }

    /**
     * Uses the same three fields as equals, so equal organizations share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_alias == null ? 0 : _alias.hashCode());
        result = prime * result + (_apiKey == null ? 0 : _apiKey.hashCode());
        result = prime * result + (_name == null ? 0 : _name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || (getClass() != obj.getClass())) {
            return false;
        }
        final Organization org = (Organization)obj;
        return _alias.equals(org._alias) && _apiKey.equals(org._apiKey) && _name.equals(org._name);
    }

    @Override
    public String toString() {
        return _name;
    }

}
