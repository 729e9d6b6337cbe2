/*
 * Parsed reply to the getApps request. WebAppsManager compares its change key with the stored key
 * before it touches the app list. The string form is labelled GetWebAppsResponse.
 */
package com.solmetro.launcher.webapps.model;

import java.util.List;

public class WebAppsResponse {

    private String changeKey;

    private List<WebApp> webApps;

    public WebAppsResponse(String changeKey, List<WebApp> webApps) {
        this.changeKey = changeKey;
        this.webApps = webApps;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public List<WebApp> getWebApps() {
        return webApps;
    }

    @Override
    public String toString() {
        return new StringBuilder("GetWebAppsResponse{")
                .append("changeKey='").append(changeKey).append('\'')
                .append(", webApps=").append(webApps)
                .append('}').toString();
    }
}
