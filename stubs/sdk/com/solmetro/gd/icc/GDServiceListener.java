// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.icc;

/** Receives service requests sent to this application. */
public interface GDServiceListener {
    void onReceiveMessage(String application, String service, String version, String method,
                          Object params, String[] attachments, String requestID);
}
