/*
 * Wraps the outcome of one HTTP call in an immutable value holding a Status, the raw HTTP code,
 * headers, an optional typed body and error text. fromHttpResponse maps a received code to a
 * Status and builds a MessageBody only for 2xx codes. sslError, requestFailed and requestInvalid
 * cover calls with no usable HTTP reply and store -1 as the code. Callers branch on isSuccessful,
 * isSslError and isServerError and read the payload through getBodyAs.
 */
package com.solmetro.launcher.api.response;

import android.text.TextUtils;

import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.message.MessageBody;
import com.solmetro.launcher.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class Response {

    private final Status status;
    private final MessageBody body;
    private final Map<String, List<String>> headers;
    private final int httpStatus;
    private final String errorDetails;

    private Response(final Status status, final int httpStatus,
                     final Map<String, List<String>> headers,
                     final MessageBody responseBody, final String errorDetails) {
        this.status = status;
        this.httpStatus = httpStatus;
        this.headers = headers;
        this.body = responseBody;
        this.errorDetails = errorDetails;
    }

    /**
     * On the 2xx path both headers and bodyBytes are dereferenced, so neither may be null there.
     */
    public static Response fromHttpResponse(int httpStatus, Map<String, List<String>> headers, byte[] bodyBytes) {

        if (isSuccessStatus(httpStatus)) {

            ContentType contentType;
            // Uses the exact lowercase key and only the first value; if nothing matches, the body
            // is tagged UNKNOWN.
            List<String> contentTypeHeader = headers.get("content-type");
            if (contentTypeHeader != null && !contentTypeHeader.isEmpty()) {
                contentType = ContentType.fromMimeType(contentTypeHeader.get(0));
            } else {
                contentType = ContentType.UNKNOWN;
            }

            String bodyText = null;
            try {
                // Every Java platform must support UTF-8, so this catch does not run in practice;
                // if it did, the body would carry null text.
                bodyText = new String(bodyBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(Response.class, "Unsupported encoding");
            }

            // Only this branch attaches a body; the error branches below pass null.
            return new Response(Status.HTTP_STATUS_SUCCESSFUL, httpStatus, headers, new MessageBody(contentType, bodyText), null);

        } else if (httpStatus == HttpURLConnection.HTTP_NOT_FOUND) {

            return new Response(Status.HTTP_NOT_FOUND, httpStatus, headers, null, null);

        } else if (httpStatus == 422) {

            return  new Response(Status.HTTP_UNPROCESSABLE_ENTITY, httpStatus, headers, null, null);

        } else if (httpStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {

            return  new Response(Status.HTTP_INTERNAL_SERVICE_ERROR, httpStatus, headers, null, null);

        } else if (httpStatus == HttpURLConnection.HTTP_BAD_GATEWAY) {

            return  new Response(Status.HTTP_BAD_GATEWAY, httpStatus, headers, null, null);

        } else if (httpStatus == HttpURLConnection.HTTP_UNAVAILABLE) {

            return  new Response(Status.HTTP_SERVICE_NOT_AVAILABLE, httpStatus, headers, null, null);

        } else {

            // Any code not listed above, such as 401 or 304, becomes REQUEST_FAILED with
            // httpStatus -1 and no headers. For 401, errorDetails reads "makeServerResponse: bad
            // status 401".
            return requestFailed("makeServerResponse: bad status " + httpStatus);
        }
    }

    public static Response sslError(String errorDetails) {
        return new Response(Status.SSL_ERROR, -1, null, null, errorDetails);
    }

    public static Response requestFailed(String errorDetails) {
        return new Response(Status.REQUEST_FAILED, -1, null, null, errorDetails);
    }

    public static Response requestInvalid(String errorDetails) {
        return new Response(Status.REQUEST_INVALID, -1, null, null, errorDetails);
    }

    public boolean isSuccessful() {
        return status == Status.HTTP_STATUS_SUCCESSFUL;
    }

    public boolean isSslError() {
        return status == Status.SSL_ERROR;
    }

    /**
     * True for REQUEST_FAILED and the five mapped HTTP error statuses; false for success,
     * SSL_ERROR and REQUEST_INVALID.
     */
    public boolean isServerError() {
        return !hasServerResponse() ||
                status == Status.HTTP_NOT_FOUND ||
                status == Status.HTTP_UNPROCESSABLE_ENTITY ||
                status == Status.HTTP_INTERNAL_SERVICE_ERROR ||
                status == Status.HTTP_BAD_GATEWAY ||
                status == Status.HTTP_SERVICE_NOT_AVAILABLE;
    }

    /**
     * Only REQUEST_FAILED counts as having no response, so SSL and invalid-request results return
     * true even though their httpStatus is -1.
     */
    public boolean hasServerResponse() {
        return status != Status.REQUEST_FAILED;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Non-2xx responses have a null body, so the resulting NullPointerException is caught here and
     * null is returned; a failed deserialize also returns null.
     */
    public <T> T getBodyAs(Class<T> type) {
        try {
            return body.deserialize(type);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isSuccessStatus(int httpStatus) {
        return httpStatus >= 200 && httpStatus < 300;
    }

    @Override
    public String toString() {
        return "status: " + status + ", httpStatus: " + httpStatus;
    }

    /**
     * Builds everything on one line with semicolon separators. A failed request prints
     * "Response:ERROR(-1);APIError Details:...;Response Headers:  Empty header;Response Body:Empty
     * body".
     */
    public String toDebugString() {

        StringBuilder builder = new StringBuilder();

        builder.append("Response:");

        builder.append(isSuccessful() ? "SUCCESSFUL" : "ERROR");

        builder.append("(").append(httpStatus).append(");");

        if (!TextUtils.isEmpty(errorDetails)) {
            builder.append("APIError Details:");
            builder.append(errorDetails);
            builder.append(";");
        }

        builder.append("Response Headers:");

        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                builder.append("  ");
                // Prints each name with its value list in quotes, leaving a trailing comma even
                // after the last entry.
                builder.append("\"").append(key).append("\"").append(" = ").append("\"").append(headers.get(key)).append("\"").append(",");
            }
        } else {
            builder.append("  ");
            builder.append("Empty header");
        }

        builder.append(";");

        builder.append("Response Body:");

        if (body != null) {
            builder.append(body.toDisplayText());
        } else {
            builder.append("Empty body");
        }

        return builder.toString();
    }

    enum Status {
        HTTP_STATUS_SUCCESSFUL,
        HTTP_STATUS_UNSUCCESSFUL,
        HTTP_NOT_FOUND,
        HTTP_UNPROCESSABLE_ENTITY,
        HTTP_INTERNAL_SERVICE_ERROR,
        HTTP_BAD_GATEWAY,
        HTTP_SERVICE_NOT_AVAILABLE,
        RESPONSE_INVALID,
        REQUEST_FAILED,
        REQUEST_INVALID,
        SSL_ERROR
    }
}
