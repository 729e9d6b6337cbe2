/*
 * Carries one request through dispatch: the request and callback are fixed, while the response is
 * filled in after the HTTP exchange and the retry policy can be swapped for the next attempt.
 * setResponse must come before deliver or isAccepted, since both read the stored response.
 */
package com.solmetro.launcher.message;

import android.support.annotation.NonNull;

import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.RetryPolicy;

public class NetworkCall {
    private final Request request;
    private final ResponseCallback callback;
    private Response response;
    private RetryPolicy<Response> retryPolicy;

    public NetworkCall(@NonNull Request request, @NonNull ResponseCallback callback, RetryPolicy<Response> retryPolicy) {
        this.request = request;
        this.callback = callback;
        this.retryPolicy = retryPolicy;
    }

    public Request getRequest() {
        return request;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    public RetryPolicy<Response> getRetryPolicy() {
        return retryPolicy;
    }

    public void deliver() {
        getCallback().onResponse(getResponse(), getRequest());
    }

    /**
     * Returns the retry policy's shouldRetry verdict for the current response.
     */
    public boolean isAccepted() {
        return getRetryPolicy().shouldRetry(getResponse());
    }

    public void nextRetry() {
        // Replaces the held policy with whatever its nextRetry returns.
        retryPolicy = retryPolicy.nextRetry();
    }
}
