// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

public class GDServiceDetail {
    private final String identifier;
    final String version;
    private final GDServiceProviderType type;

    public GDServiceDetail(String identifier, String version, GDServiceProviderType type) {
        this.identifier = identifier;
        this.version = version;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public GDServiceProviderType getProviderType() {
        return type;
    }
}
