/*
 * Builds retry policies for Response results whose condition first checks the body for API error
 * code 3001. On that code the stored auth token is cleared and the test returns false; otherwise
 * the caller's condition decides. Instances come from builder(), whose builder subclass overrides
 * createPolicy so that build() returns this subclass.
 */
package com.solmetro.launcher.api.retry;

import android.support.annotation.NonNull;

import com.solmetro.launcher.network.GdAuthTokenProvider;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.models.APIError;

public class ResponseRetryPolicy extends RetryPolicy<Response> {

    public static RetryPolicyBuilder<Response> builder() {
        return new ResponseRetryPolicyBuilder();
    }

    ResponseRetryPolicy(int retryCount, long delay, @NonNull RetryCondition<Response> condition) {
        // nextRetry copies this wrapped condition forward, so the 3001 check applies at every
        // later step.
        super(retryCount, delay, new RetryableErrorCondition(condition));
    }
    
    private static class ResponseRetryPolicyBuilder extends RetryPolicyBuilder<Response> {

        @Override
        public RetryPolicy<Response> createPolicy(int maxRetries, long delayMillis, @NonNull RetryCondition<Response> condition) {
            return new ResponseRetryPolicy(maxRetries, delayMillis, condition);
        }
    }

    private static class RetryableErrorCondition implements RetryCondition<Response> {

        private RetryCondition<Response> condition;

        public RetryableErrorCondition(RetryCondition<Response> condition) {
            this.condition = condition;
        }


        /**
         * getBodyAs yields null for non-2xx responses, so this only matches error payloads
         * delivered with a 2xx status.
         */
        private boolean hasErrorCode3001(Response response) {
            APIError apiError = response.getBodyAs(APIError.class);
            return apiError != null && apiError.getErrorCode() == 3001;
        }

        @Override
        public boolean test(Response response) {
            if (hasErrorCode3001(response)) {
                GdAuthTokenProvider.clearToken();
                return false;
            } else {
                return this.condition.test(response);
            }
        }
    }
}
