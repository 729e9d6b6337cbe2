// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.utility;

import com.solmetro.gd.GDAndroid;

import java.util.concurrent.atomic.AtomicInteger;

public class GDUtility {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Answers on the calling thread: token "userId:counter:challenge" (userId from the application
     * config), or a failure when the settings hold no userId.
     */
    public void getGDAuthToken(String issuer, String challenge, GDAuthTokenCallback callback) {
        Object userId = GDAndroid.getInstance().getApplicationConfig().get("userId");
        if (userId == null) {
            callback.onGDAuthTokenFailure(-1, "No signed-in user");
        } else {
            callback.onGDAuthTokenSuccess(userId + ":" + COUNTER.incrementAndGet() + ":" + challenge);
        }
    }
}
