// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd;

public class GDResult {
    private final int code;

    public GDResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
