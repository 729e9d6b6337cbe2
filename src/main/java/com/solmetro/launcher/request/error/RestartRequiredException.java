/*
 * Signals that a NetworkCall should be sent again after retryDelay milliseconds; RequestDispatcher
 * catches it from the delegate and reschedules the carried call.
 */
package com.solmetro.launcher.request.error;

import com.solmetro.launcher.message.NetworkCall;

public class RestartRequiredException extends Exception {
    private final long retryDelay;
    private final NetworkCall call;

    public RestartRequiredException(NetworkCall call) {
        // A delay of zero means resubmit on the next main-thread pass.
        this(call, 0);
    }

    public RestartRequiredException(NetworkCall call, long retryDelay) {
        this.call = call;
        this.retryDelay = retryDelay;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public NetworkCall getCall() {
        return call;
    }
}
