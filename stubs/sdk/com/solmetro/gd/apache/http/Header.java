// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http;

public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
