// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.icc;

/** Told about requests this application sent and the answers to them. */
public interface GDServiceClientListener {
    void onReceivingAttachments(String application, int attachmentsCount, String requestID);

    void onReceivingAttachmentFile(String application, String path, long size, String requestID);

    void onReceiveMessage(String application, Object params, String[] attachments, String requestID);

    void onMessageSent(String application, String requestID, String[] attachments);
}
