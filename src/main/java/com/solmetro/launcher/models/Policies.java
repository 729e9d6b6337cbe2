/*
 * Maps policy names to boolean flags and keys to marker strings under an optional id. The maps are
 * stored as given, not copied.
 */
package com.solmetro.launcher.models;

import java.util.Collections;
import java.util.Map;

public class Policies {

    /**
     * Shared empty value with a null id and empty immutable maps.
     */
    public static final Policies EMPTY = new Policies(null, Collections.<String, Boolean>emptyMap(), Collections.<String, String>emptyMap());

    private final Map<String, Boolean> policies;
    private final Map<String, String> markers;
    private final String id;

    public Policies(String id, Map<String, Boolean> policies, Map<String, String> markers) {

        this.policies = policies;
        this.markers = markers;
        this.id = id;
    }

    /**
     * Supplies an empty immutable markers map, so getMarkers returns a map rather than null for
     * objects built this way.
     */
    public Policies(String id, Map<String, Boolean> policies) {
        this(id, policies, Collections.<String, String>emptyMap());
    }

    public Map<String, Boolean> getPolicies() {
        return policies;
    }

    public Map<String, String> getMarkers() {
        return markers;
    }

    public String getId() {
        return id;
    }
}
