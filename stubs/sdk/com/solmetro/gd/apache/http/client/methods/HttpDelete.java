// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.client.methods;

import java.net.URI;

public class HttpDelete extends HttpUriRequest {
    public HttpDelete(URI uri) {
        super("DELETE", uri);
    }
}
