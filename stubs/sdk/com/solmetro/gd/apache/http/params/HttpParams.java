// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.params;

import java.util.HashMap;
import java.util.Map;

public class HttpParams {
    private final Map<String, Object> values = new HashMap<>();

    public Object getParameter(String name) {
        return values.get(name);
    }

    public HttpParams setParameter(String name, Object value) {
        values.put(name, value);
        return this;
    }
}
