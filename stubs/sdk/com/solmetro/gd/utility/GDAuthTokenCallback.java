// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.utility;

public interface GDAuthTokenCallback {
    void onGDAuthTokenSuccess(String token);

    void onGDAuthTokenFailure(int errorCode, String message);
}
