// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.params;

/** Timeouts in milliseconds; 0 (the default) means no timeout. */
public final class HttpConnectionParams {
    private static final String CONNECTION_TIMEOUT = "http.connection.timeout";
    private static final String SO_TIMEOUT = "http.socket.timeout";
    private static final String STALE_CHECK = "http.connection.stalecheck";

    private HttpConnectionParams() {
    }

    public static void setConnectionTimeout(HttpParams params, int timeout) {
        params.setParameter(CONNECTION_TIMEOUT, timeout);
    }

    public static int getConnectionTimeout(HttpParams params) {
        Object value = params.getParameter(CONNECTION_TIMEOUT);
        return value == null ? 0 : (Integer) value;
    }

    public static void setSoTimeout(HttpParams params, int timeout) {
        params.setParameter(SO_TIMEOUT, timeout);
    }

    public static int getSoTimeout(HttpParams params) {
        Object value = params.getParameter(SO_TIMEOUT);
        return value == null ? 0 : (Integer) value;
    }

    /** Kept for callers; each request opens or reuses its connection through HttpURLConnection. */
    public static void setStaleCheckingEnabled(HttpParams params, boolean enabled) {
        params.setParameter(STALE_CHECK, enabled);
    }
}
