/*
 * Reads the status code, headers and body out of an HTTP response into plain Java types. Headers
 * are grouped by lower-cased name into lists of values, and the body is read fully into a byte
 * array; each returns null when the response has none, and a read failure also gives a null body.
 */
package com.solmetro.launcher.response;

import com.solmetro.gd.apache.http.Header;
import com.solmetro.gd.apache.http.HttpEntity;
import com.solmetro.gd.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpResponseWrapper {
    private final HttpResponse response;

    public HttpResponseWrapper(HttpResponse response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    public Map<String, List<String>> getHeaders() {
        Header[] allHeaders = response.getAllHeaders();
        return allHeaders == null ? null : collectHeaders(allHeaders);
    }

    private Map<String, List<String>> collectHeaders(Header[] allHeaders) {
        HeaderMap headerMap = new HeaderMap();
        for (Header header : allHeaders) {
            headerMap.add(header);
        }
        return headerMap.toMap();
    }

    public byte[] getBody() {
        final HttpEntity entity = response.getEntity();
        try {
            return entity == null ? null : readAll(entity.getContent());
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] readAll(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // Copies in 1024-byte chunks until read returns -1; e.g. a 2500-byte body can take three
        // reads of 1024, 1024 and 452 bytes.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    // Groups header values by lower-cased header name.
    private static class HeaderMap {
        private final Map<String, List<String>> headers = new HashMap<>();

        public void add(Header header) {
            // Locale.US keeps lower-casing independent of the device locale, so "Content-Type" and
            // "content-type" both land in the same list under "content-type".
            listFor(header.getName().toLowerCase(Locale.US)).add(header.getValue());
        }

        private List<String> listFor(String name) {
            return headers.containsKey(name) ? headers.get(name) : createList(name);
        }

        private List<String> createList(String name) {
            List<String> list = new ArrayList<>();
            headers.put(name, list);
            return list;
        }

        public Map<String, List<String>> toMap() {
            // Copies the map itself; the value lists are the same objects.
            return new HashMap<>(headers);
        }
    }

}
