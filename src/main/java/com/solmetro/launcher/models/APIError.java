package com.solmetro.launcher.models;

/**
 * An error reported by a server in its response body: a numeric code and a description.
 */
public class APIError {
    private final int errorCode;
    private final String description;

    private APIError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Factory for the private constructor; the description is kept as given, null included.
     */
    public static APIError Create(int errorCode, String description) {
        return new APIError(errorCode, description);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "APIError{code=" + errorCode + ", description='" + description + "'}";
    }
}
