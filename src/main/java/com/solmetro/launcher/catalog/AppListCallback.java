/*
 * Receives the web-app sections built from an installable-applications response.
 */
package com.solmetro.launcher.catalog;

import com.solmetro.launcher.apps.EntitlementSection;

import java.util.ArrayList;

public interface AppListCallback {
    void onAppsLoaded(ArrayList<EntitlementSection> sections);
}
