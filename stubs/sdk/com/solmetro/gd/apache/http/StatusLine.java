// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http;

public class StatusLine {
    private final int statusCode;

    public StatusLine(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
