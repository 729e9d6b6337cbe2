// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http;

public class HttpResponse {
    private final StatusLine statusLine;
    private final Header[] headers;
    private final HttpEntity entity;

    public HttpResponse(int statusCode, Header[] headers, HttpEntity entity) {
        this.statusLine = new StatusLine(statusCode);
        this.headers = headers;
        this.entity = entity;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public Header[] getAllHeaders() {
        return headers;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
