package com.solmetro.launcher.api.response;

import com.solmetro.launcher.message.Request;

/**
 * Receives the result of a request. NO_OP is for callers that ignore the outcome.
 */
public interface ResponseCallback {
    ResponseCallback NO_OP = new ResponseCallback() {
        @Override
        public void onResponse(Response response, Request request) {
            //do nothing
        }
    };
    /**
     * Notifies about the outcome of a request.
     *
     * @param response response content if any
     * @param request  original request
     */
    void onResponse(Response response, Request request);
}
