/*
 * Describes an HTTP call apart from the client library: service name, method, URL, optional body
 * and a header list. Instances come only from the four factory methods, where GET and DELETE carry
 * no body and PUT and POST take one. Headers are copied from a HeaderBuilder into an array at
 * construction, and the content type is JSON, as nothing in the class reassigns it.
 */
package com.solmetro.launcher.message;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

public class Request {

    private final String service;
    private final MessageBody body;
    private final String url;
    private final HttpMethod method;
    private final HeaderEntry[] headers;
    private ContentType contentType = ContentType.JSON;

    public static Request get(String service, String url, HeaderBuilder headerBuilder) {
        return new Request(service, HttpMethod.GET, url, headerBuilder, null);
    }

    public static Request delete(String service, String url, HeaderBuilder headerBuilder) {
        return new Request(service, HttpMethod.DELETE, url, headerBuilder, null);
    }

    public static Request put(String service, String url, HeaderBuilder headerBuilder, @NonNull MessageBody body) {
        return new Request(service, HttpMethod.PUT, url, headerBuilder, body);
    }

    public static Request post(String service, String url, HeaderBuilder headerBuilder, @NonNull MessageBody body) {
        return new Request(service, HttpMethod.POST, url, headerBuilder, body);
    }

    private Request(String service, HttpMethod method, String url, HeaderBuilder headerBuilder, MessageBody body) {
        this.service = service;
        this.method = method;
        this.url = url;
        // A null builder gives an empty array, so callers can loop over getHeaders without a null
        // check; headers added to the builder after this point do not reach the request.
        this.headers = headerBuilder == null ? new HeaderEntry[0] : headerBuilder.toArray();
        this.body = body;
    }

    public String getService() {
        return service;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public MessageBody getBody() {
        return body;
    }

    public HeaderEntry[] getHeaders() {
        return headers;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public boolean hasBody() {
        // A body whose content type is null counts as no body, so describe prints Empty and
        // RequestDecorator attaches nothing.
        return body != null && body.getContentType() != null;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(getMethod().toString());
        result.append("\n");
        result.append(getService());
        result.append("\n");
        result.append(getUrl());
        result.append("\n(\"");
        result.append("\")");
        return result.toString();
    }

    /**
     * Builds a one-line summary, e.g. "Method :GET;Service :users;URL :/items;Body :Empty"; a
     * present body is appended through MessageBody.toString, which serializes it and throws when
     * no converter exists.
     */
    public String describe() {
        StringBuilder result = new StringBuilder();
        result.append("Method :").append(getMethod()).append(";");
        result.append("Service :").append(getService()).append(";");
        result.append("URL :").append(getUrl()).append(";");
        result.append("Body :");
        if (hasBody()) {
            result.append(getBody());
        } else {
            result.append("Empty");
        }
        return result.toString();
    }

    public enum HttpMethod {
        POST, PUT, DELETE, GET
    }

    public static class HeaderEntry {
        public final String name;
        public final String value;

        public HeaderEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class HeaderBuilder {
        /**
         * LinkedList keeps insertion order and allows repeated names, so the same header can be
         * added twice.
         */
        private final List<HeaderEntry> headers = new LinkedList<>();

        public HeaderBuilder add(String name, String value) {
            headers.add(new HeaderEntry(name, value));
            return this;
        }

        public HeaderEntry[] toArray() {
            return headers.toArray(new HeaderEntry[headers.size()]);
        }
    }
}
