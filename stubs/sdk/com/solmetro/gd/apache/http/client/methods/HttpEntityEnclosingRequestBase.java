// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.client.methods;

import com.solmetro.gd.apache.http.HttpEntity;

import java.net.URI;

public abstract class HttpEntityEnclosingRequestBase extends HttpUriRequest {
    private HttpEntity entity;

    protected HttpEntityEnclosingRequestBase(String method, URI uri) {
        super(method, uri);
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }
}
