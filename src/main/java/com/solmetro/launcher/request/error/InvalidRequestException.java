/*
 * Checked exception thrown when a request cannot be built, carrying a text reason.
 */
package com.solmetro.launcher.request.error;

public class InvalidRequestException extends Exception {
    private final String reason;

    public InvalidRequestException(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
