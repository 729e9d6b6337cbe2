package com.solmetro.launcher.request.error;

import com.solmetro.launcher.message.NetworkCall;

/**
 * Thrown from response handling to ask the dispatcher to run the carried call again after
 * retryDelay milliseconds.
 */
public class RestartRequiredException extends Exception {
    private final long retryDelay;
    private final NetworkCall request;

    public RestartRequiredException(NetworkCall request) {
        // Defaults to no delay, which still schedules the retry through the main looper.
        this(request, 0);
    }

    public RestartRequiredException(NetworkCall request, long retryDelay) {
        this.request = request;
        this.retryDelay = retryDelay;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public NetworkCall getRequest() {
        return request;
    }
}
