/*
 * Downloads one custom icon through the shared HttpClientManager. It uses a retry policy of up to
 * three retries, ten seconds apart, under the ALWAYS condition. The response is reported to the
 * listener as null on failure or on an error body, and otherwise as the parsed CustomIcon.
 */
package com.solmetro.launcher.customization;

import com.solmetro.launcher.models.APIError;
import com.solmetro.launcher.models.CustomIcon;
import com.solmetro.launcher.network.HttpClientManager;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.UrlUtils;

import java.util.concurrent.TimeUnit;

public class CustomIconFetcher implements ResponseCallback {

    private CustomIconListener listener;
    private RetryPolicy retryPolicy;

    public CustomIconFetcher(CustomIconListener listener) {
        this.listener = listener;
        // The policy is built once per fetcher and reused for every icon request it sends.
        retryPolicy = ResponseRetryPolicy.builder()
                .setMaxRetries(3)
                .setDelay(10L, TimeUnit.SECONDS)
                .setCondition(RetryCondition.ALWAYS)
                .build();
    }

    public void fetchIcon(String url) {
        // The request is addressed to the customization service identifier, with the given URL as
        // its path and no headers.
        Request request = Request.get(
                "com.blackberry.gdservice.launcher-customization",
                url,
                null);
        // This object is passed as the callback, so the result arrives in onResponse.
        HttpClientManager.getInstance().send(request, retryPolicy, this);
    }

    @Override
    public void onResponse(Response response, Request request) {
        if (!response.isSuccessful()) {
            // Only the last path segment of the URL is logged, not the full URL.
            Logger.warn(this, "Customization Service", "Icon fetch request failed for " + UrlUtils.getLastPathSegment(request.getUrl()));
            listener.onIconFetched(null);
            return;
        }

        // The body is first read as an APIError. A non-null result means the service reported an
        // error even though the transport succeeded, so the icon is not parsed.
        APIError error = response.getBodyAs(APIError.class);
        if (error != null) {
            Logger.warn(this, "Customization Service", "Icon fetch response contains error for " +
                    UrlUtils.getLastPathSegment(request.getUrl()) + " : " + error);
            listener.onIconFetched(null);
            return;
        }
        listener.onIconFetched(response.getBodyAs(CustomIcon.class));
    }

    public interface CustomIconListener {
        void onIconFetched(CustomIcon customIcon);
    }
}
