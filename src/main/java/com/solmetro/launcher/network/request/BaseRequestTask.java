/*
 * Base for executors that run a NetworkCall on a GD HTTP client. Subclasses implement doExecute
 * and use the delegate to turn the call into an HTTP request, to parse the reply into a Response,
 * and to judge that Response. The delegate's onResponse may throw RestartRequiredException to ask
 * the executor to run the call again.
 */
package com.solmetro.launcher.network.request;

import android.support.annotation.NonNull;

import com.solmetro.gd.apache.http.client.ResponseHandler;
import com.solmetro.gd.apache.http.client.methods.HttpUriRequest;
import com.solmetro.gd.net.GDHttpClient;
import com.solmetro.launcher.message.NetworkCall;
import com.solmetro.launcher.request.error.InvalidRequestException;
import com.solmetro.launcher.request.error.RestartRequiredException;
import com.solmetro.launcher.api.response.Response;

public abstract class BaseRequestTask {

    private final GDHttpClient client;
    private final RequestDelegate delegate;

    public BaseRequestTask(@NonNull GDHttpClient client, @NonNull RequestDelegate delegate) {
        this.client = client;
        this.delegate = delegate;
    }

    protected GDHttpClient getClient() {
        return this.client;
    }

    protected RequestDelegate getDelegate() {
        return delegate;
    }

    public void execute(NetworkCall call) {
        doExecute(call);
    }

    protected abstract void doExecute(NetworkCall call);

    public interface RequestDelegate {

        HttpUriRequest createRequest(NetworkCall call) throws InvalidRequestException;

        ResponseHandler<Response> createResponseHandler();

        /**
         * Reads the Response already stored on the call and either delivers it or throws to
         * request another attempt.
         */
        void onResponse(NetworkCall call) throws RestartRequiredException;
    }

}
