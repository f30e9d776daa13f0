/*
 * Immutable holder for a feature's image, title, description and learn-more link, plus optional
 * CodeChanges carrying manual code and layout directions.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;

public class Feature {
    private final String _image;
    private final String _title;
    private final String _description;
    private final String _learnMoreUrl;
    /**
     * Absent when there are no manual directions of that kind; the getter returns the Optional as
     * stored.
     */
    private final Optional<CodeChange> _manualCodeDirections;
    private final Optional<CodeChange> _manualLayoutDirections;

    public Feature(
            String image,
            String title,
            String description,
            String learnMoreUrl,
            Optional<CodeChange> manualCodeDirections,
            Optional<CodeChange> manualLayoutDirections) {
        _image = image;
        _title = title;
        _description = description;
        _learnMoreUrl = learnMoreUrl;
        _manualCodeDirections = manualCodeDirections;
        _manualLayoutDirections = manualLayoutDirections;
    }

    public String getImage() {
        return _image;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getLearnMoreUrl() {
        return _learnMoreUrl;
    }

    public Optional<CodeChange> getManualCodeDirections() {
        return _manualCodeDirections;
    }

    public Optional<CodeChange> getManualLayoutDirections() {
        return _manualLayoutDirections;
    }

    /**
     * Returns a new empty mutable HashSet on each call, so a caller can add to it without
     * affecting other callers.
     */
    public static Set<Feature> featureless() {
        return Sets.newHashSet();
    }
}
