/*
 * Supplies fixed platform and version strings for outgoing requests and fetches an auth token for
 * the stored challenge on each getAuthToken call.
 */
package com.solmetro.launcher.request.info;

import com.solmetro.launcher.network.GdAuthTokenProvider;

public class AndroidClientInfo implements ClientInfo {

    private final String challenge;

    public AndroidClientInfo(String challenge) {
        this.challenge = challenge;
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getVersion() {
        return "2.3";
    }

    @Override
    public String getAuthToken() {
        return GdAuthTokenProvider.getToken(challenge);
    }
}
