// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A body held in memory. */
public class HttpEntity {
    private final byte[] content;

    public HttpEntity(byte[] content) {
        this.content = content;
    }

    public InputStream getContent() throws IOException {
        return new ByteArrayInputStream(content);
    }
}
