/*
 * Receives launcher items built from web apps, cached or freshly fetched.
 */
package com.solmetro.launcher.webapps;

import com.solmetro.launcher.apps.LauncherItem;

import java.util.List;

public interface WebAppsCallback {

    void onWebAppsLoaded(List<LauncherItem> items);
}
