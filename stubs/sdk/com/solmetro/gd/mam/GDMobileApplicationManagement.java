// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.mam;

import java.util.HashMap;
import java.util.Map;

public final class GDMobileApplicationManagement {
    public static final String GDCatalogPushedApplicationDetails = "GDCatalogPushedApplicationDetails";
    public static final String GDCatalogRequestedIcons = "GDCatalogRequestedIcons";
    private static final Map<String, Object> configuration = new HashMap<>();

    private GDMobileApplicationManagement() {
    }

    /** Merges the given settings into the catalog configuration. */
    public static synchronized void configure(Map<String, Object> settings) {
        configuration.putAll(settings);
    }
}
