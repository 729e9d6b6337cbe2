/*
 * Names the content kinds the message code handles, each tied to one MIME type string.
 */
package com.solmetro.launcher.message;

public enum ContentType {
    JSON("application/json"),
    IMAGE("image/png"),
    UNKNOWN("unknown");

    ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static ContentType fromMimeType(String mimeType){
        if (mimeType == null) {
            return UNKNOWN;
        }
        for (ContentType type : values()) {
            // Substring match in declaration order, so "application/json; charset=utf-8" yields
            // JSON, and a null input already returned UNKNOWN above.
            if (mimeType.contains(type.mimeType)) {
                return type;
            }
        }
        return UNKNOWN;
    }
    private final String mimeType;

    public String getMimeType() {
        return mimeType;
    }
}
