/*
 * Delegate that turns a NetworkCall into a concrete HTTP request and decides what happens to its
 * response. createRequest resolves the request path against the service's current head server from
 * ServerConfigCache, chooses the method class and lets RequestDecorator add headers and the body.
 * onResponse logs the exchange and then does one of three things: restarts on a fallback server,
 * throws for a delayed retry when the call's policy does not accept the response, or delivers it.
 */
package com.solmetro.launcher.network.request;

import android.text.TextUtils;

import com.solmetro.gd.apache.http.client.ResponseHandler;
import com.solmetro.gd.apache.http.client.methods.HttpDelete;
import com.solmetro.gd.apache.http.client.methods.HttpGet;
import com.solmetro.gd.apache.http.client.methods.HttpPost;
import com.solmetro.gd.apache.http.client.methods.HttpPut;
import com.solmetro.gd.apache.http.client.methods.HttpUriRequest;
import com.solmetro.launcher.network.ServerConfigCache;
import com.solmetro.launcher.response.RequestDecorator;
import com.solmetro.launcher.response.ResponseBodyHandler;
import com.solmetro.launcher.message.NetworkCall;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.request.error.InvalidRequestException;
import com.solmetro.launcher.request.error.RestartRequiredException;
import com.solmetro.launcher.request.info.AndroidClientInfo;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.util.Logger;

import java.net.URI;

import lombok.SneakyThrows;

public class DefaultRequestTask implements BaseRequestTask.RequestDelegate {

    @Override
    public HttpUriRequest createRequest(NetworkCall call) {
        Request request = call.getRequest();

        String base = ServerConfigCache.getBaseUrl(request.getService());
        URI uri = resolveUri(base, request.getUrl());

        HttpUriRequest httpRequest = buildRequest(uri, request.getMethod());
        // The decorator also receives the resolved base URL, passed through AndroidClientInfo.
        RequestDecorator decorator = new RequestDecorator(httpRequest, request, new AndroidClientInfo(base));
        decorator.addHeaders();
        decorator.attachBody();

        return httpRequest;
    }

    /**
     * SneakyThrows lets the checked InvalidRequestException leave this method and createRequest
     * without being declared.
     */
    @SneakyThrows
    private URI resolveUri(String base, String url) {
        if (TextUtils.isEmpty(url)){
            throw new InvalidRequestException("Request path can not be empty");
        }

        if (TextUtils.isEmpty(base)){
            throw new InvalidRequestException("Request base url can not be empty");
        }

        return URI.create(base).resolve(url);
    }

    private HttpUriRequest buildRequest(URI uri, Request.HttpMethod method) {

        switch (method) {
            case POST:
                return new HttpPost(uri);
            case PUT:
                return new HttpPut(uri);
            case DELETE:
                return new HttpDelete(uri);
            case GET:
                return new HttpGet(uri);
            // Any other method value falls back to GET.
            default:
                return new HttpGet(uri);
        }
    }

    @Override
    public ResponseHandler<Response> createResponseHandler() {
        return new ResponseBodyHandler();
    }

    @Override
    public void onResponse(NetworkCall call) throws RestartRequiredException {
        Request request = call.getRequest();
        Response response = call.getResponse();

        Logger.debug(this, "RequestTask finished: status " + response.getHttpStatus()
                + " for url " + request.getUrl()
        );

        Logger.info(this, "Request : " + request.describe());
        Logger.info(this, "Response : " + response.toDebugString());

        // A server error restarts the call at once only if another server exists. That check also
        // drops the current server, so the restarted request goes to the next one. When no
        // fallback remains, the response goes through the normal retry policy below.
        if (response.isServerError() && ServerConfigCache.hasFallbackServer(request.getService())) {
            // try to restart request using different server
            throw new RestartRequiredException(call);
        } else {
            verifyResponse(call);
        }
    }

    private void verifyResponse(NetworkCall call) throws RestartRequiredException {
        if (!call.isAccepted()) {
            // The retry counter is advanced before the restart, and the policy's delay in
            // milliseconds tells the executor how long to wait.
            call.nextRetry();
            throw new RestartRequiredException(call, call.getRetryPolicy().getDelayMillis());
        } else {
            call.deliver();
        }
    }
}
