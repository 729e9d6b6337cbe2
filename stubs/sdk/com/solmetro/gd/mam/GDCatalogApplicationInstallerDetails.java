// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.mam;

public class GDCatalogApplicationInstallerDetails {
    private final String webApplicationUrl;

    public GDCatalogApplicationInstallerDetails(String webApplicationUrl) {
        this.webApplicationUrl = webApplicationUrl;
    }

    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }
}
