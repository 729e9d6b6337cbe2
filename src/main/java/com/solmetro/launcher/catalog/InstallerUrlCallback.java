/*
 * Receives the web application URL from an installer-details response, or null when no details
 * came back.
 */
package com.solmetro.launcher.catalog;

public interface InstallerUrlCallback {
    void onInstallerUrl(String url);
}
