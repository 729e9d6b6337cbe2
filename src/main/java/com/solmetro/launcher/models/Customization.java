/*
 * Bundles the customization enabled flag, the server version text and the list of custom icons.
 */
package com.solmetro.launcher.models;

import java.util.ArrayList;
import java.util.List;

public class Customization {

    private boolean enabled = false;

    private String serverVersion;

    private final List<CustomIcon> icons = new ArrayList<CustomIcon>();

    public Customization(boolean enabled, String serverVersion, List<CustomIcon> icons) {
        this.enabled = enabled;
        this.serverVersion = serverVersion;
        // The icons are copied into this object's own list, so later changes to the caller's list
        // don't show here; getIcons returns that internal list itself.
        this.icons.addAll(icons);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public List<CustomIcon> getIcons() {
        return icons;
    }

}
