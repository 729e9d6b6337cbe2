/*
 * Converts the client's raw HTTP response into the app's Response from its status code,
 * lower-cased header map and full body bytes; handleResponse just delegates to parse.
 */
package com.solmetro.launcher.response;

import com.solmetro.gd.apache.http.HttpResponse;
import com.solmetro.gd.apache.http.client.ResponseHandler;
import com.solmetro.launcher.api.response.Response;

public class ResponseBodyHandler implements ResponseHandler<Response> {

    @Override
    public Response handleResponse(HttpResponse response) {
        return parse(response);
    }

    public Response parse(HttpResponse response) {
        HttpResponseWrapper httpResponse = new HttpResponseWrapper(response);
        return Response.fromHttpResponse(httpResponse.getStatusCode(), httpResponse.getHeaders(), httpResponse.getBody());
    }
}
