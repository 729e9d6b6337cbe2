/*
 * Applies a client-independent Request to a concrete HTTP request object: addHeaders sets
 * identity, token and Accept headers before the request's own headers, and attachBody serializes
 * the body into a UTF-8 string entity. Headers are added rather than replaced, so a name present
 * in both sets is sent twice.
 */
package com.solmetro.launcher.response;

import com.solmetro.gd.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.solmetro.gd.apache.http.client.methods.HttpUriRequest;
import com.solmetro.gd.apache.http.entity.StringEntity;
import com.solmetro.launcher.message.MessageBody;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.request.info.ClientInfo;

import java.io.UnsupportedEncodingException;

public class RequestDecorator {

    private final HttpUriRequest request;
    private final ClientInfo clientInfo;
    private final Request spec;

    public RequestDecorator(HttpUriRequest request, Request spec, ClientInfo clientInfo) {
        this.request = request;
        this.clientInfo = clientInfo;
        this.spec = spec;
    }

    public void addHeaders() {
        addDefaultHeaders();
        for (Request.HeaderEntry header : spec.getHeaders()) {
            request.addHeader(header.name, header.value);
        }
    }

    public void attachBody() {
        // Request objects that cannot hold an entity are skipped even when the spec has a body.
        if (spec.hasBody() && isBodyRequest()) {
            attachEntity();
        }
    }

    private boolean isBodyRequest() {
        return request instanceof HttpEntityEnclosingRequestBase;
    }

    private void addDefaultHeaders() {
        // Request never reassigns its content type, so Accept is always application/json.
        request.addHeader("Accept", spec.getContentType().getMimeType());
        request.addHeader("x-user-agent", clientInfo.getPlatform());
        request.addHeader("x-gc-version", clientInfo.getVersion());
        // getAuthToken is called once per header, so the token is fetched twice.
        request.addHeader("X-Good-GD-AuthToken", clientInfo.getAuthToken());
        request.addHeader("X-Auth-Token", clientInfo.getAuthToken());
    }

    private void attachEntity() {
        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
        MessageBody body = spec.getBody();
        try {
            entityRequest.setEntity(new StringEntity(body.serialize(), "UTF-8"));
            entityRequest.addHeader("Content-Type", body.getContentType().getMimeType());
        } catch (UnsupportedEncodingException e) {
            // On failure the entity and the Content-Type header are both left unset.
            e.printStackTrace();
        }
    }
}
