// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.icc;

public class GDServiceException extends Exception {
    public GDServiceException(String message) {
        super(message);
    }
}
