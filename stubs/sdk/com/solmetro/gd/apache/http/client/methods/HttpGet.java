// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.client.methods;

import java.net.URI;

public class HttpGet extends HttpUriRequest {
    public HttpGet(URI uri) {
        super("GET", uri);
    }

    public HttpGet(String uri) {
        this(URI.create(uri));
    }
}
