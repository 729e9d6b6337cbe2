// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

public class GDVersion {
    private final String version;

    public GDVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
