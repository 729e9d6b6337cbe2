// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.apache.http.client;

import com.solmetro.gd.apache.http.HttpResponse;

import java.io.IOException;

public interface ResponseHandler<T> {
    T handleResponse(HttpResponse response) throws IOException;
}
