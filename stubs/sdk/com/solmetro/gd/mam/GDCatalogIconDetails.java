// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.mam;

public class GDCatalogIconDetails {
    private final String url;
    private final String hash;

    public GDCatalogIconDetails(String url, String hash) {
        this.url = url;
        this.hash = hash;
    }

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }
}
