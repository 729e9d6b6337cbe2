// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.mam;

import java.util.List;

public class GDEntitlement {
    private final String identifier;
    private final String name;
    private final boolean webApplication;
    private final GDCatalogIconDetails icon;
    private final List<GDCatalogIconDetails> icons;

    public GDEntitlement(String identifier, String name, boolean webApplication,
                         GDCatalogIconDetails icon, List<GDCatalogIconDetails> icons) {
        this.identifier = identifier;
        this.name = name;
        this.webApplication = webApplication;
        this.icon = icon;
        this.icons = icons;
    }

    public String getEntitlementIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public boolean isWebApplication() {
        return webApplication;
    }

    public GDCatalogIconDetails getIcon() {
        return icon;
    }

    public List<GDCatalogIconDetails> getIcons() {
        return icons;
    }
}
