/*
 * Supplies an auth token for a challenge string through one shared instance, asking the GD utility
 * asynchronously and blocking the caller until its callback fires. After the first success the
 * token is cached and returned for every later call, whatever challenge is passed, until
 * clearToken resets it. Because fetchToken is synchronized, concurrent callers queue behind one
 * pending request instead of each creating its own latch.
 */
package com.solmetro.launcher.network;

import com.solmetro.gd.utility.GDAuthTokenCallback;
import com.solmetro.gd.utility.GDUtility;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class GdAuthTokenProvider {

    private static final GdAuthTokenProvider instance = createInstance();
    private final AtomicReference<String> cachedToken = new AtomicReference<>();
    private CountDownLatch tokenLatch;

    private static GdAuthTokenProvider createInstance() {
        return new GdAuthTokenProvider();
    }

    private GdAuthTokenProvider() {
    }

    private synchronized String fetchToken(String challenge) {

        if (cachedToken.get() != null) {
            return cachedToken.get();
        }

        // Each request gets a fresh one-count latch. Both the success and failure callbacks count
        // it down, so a failure also releases the waiting thread; the cache stays null and
        // getToken returns null.
        tokenLatch = new CountDownLatch(1);

        requestToken(challenge);

        try {
            tokenLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return cachedToken.get();
    }

    private void requestToken(String challenge) {

        final String issuer = "";
        new GDUtility().getGDAuthToken(issuer, challenge, new GDAuthTokenCallback() {
            @Override
            public void onGDAuthTokenSuccess(String authToken) {
                cachedToken.set(authToken);
                tokenLatch.countDown();
            }

            @Override
            public void onGDAuthTokenFailure(int errorCode, String message) {
                tokenLatch.countDown();
            }
        });
    }

    private void resetToken() {
        cachedToken.set(null);
    }

    public static String getToken(String challenge) {
        return instance.fetchToken(challenge);
    }

    public static void clearToken() {
        instance.resetToken();
    }
}
