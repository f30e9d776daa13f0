/*
 * Holds the set of organization identifiers that have SDK kits enabled. Gson fills it from the
 * sdk_kits array, or enableKitsForOrganization adds to it, and hasKitsEnabled tests membership.
 */
package com.crashlytics.api;

import com.google.common.collect.Sets;
import com.google.gson.annotations.SerializedName;

import java.util.Set;

/**
 * Represents a map of all the feature enablements for a user.
 */
public final class Features {

    /**
     * Turns a JSON value of any type into a Features instance.
     */
    public interface Parser {
        public <T> Features parse(T json);
    }

    @SerializedName("sdk_kits")
    private final Set<String> _kitsEnabled = Sets.newHashSet();

    public boolean hasKitsEnabled(String organization) {
        return _kitsEnabled.contains(organization);
    }

    public void enableKitsForOrganization(String organization) {
        _kitsEnabled.add(organization);
    }

}
