// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.client.methods;

import com.solmetro.gd.apache.http.Header;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** A request: method, URI and headers in the order added. */
public abstract class HttpUriRequest {
    private final String method;
    private final URI uri;
    private final List<Header> headers = new ArrayList<>();

    protected HttpUriRequest(String method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public URI getURI() {
        return uri;
    }

    public void addHeader(String name, String value) {
        headers.add(new Header(name, value));
    }

    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }
}
