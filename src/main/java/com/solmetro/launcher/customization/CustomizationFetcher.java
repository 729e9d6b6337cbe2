/*
 * Requests the launcher customization data for Android devices from the customization service
 * through HttpClientManager. It retries up to three times, ten seconds apart, under the ALWAYS
 * condition. The listener receives null when the response is unsuccessful or its body parses as an
 * APIError; otherwise it receives the body parsed as a Customization.
 */
package com.solmetro.launcher.customization;

import com.solmetro.launcher.models.APIError;
import com.solmetro.launcher.models.Customization;
import com.solmetro.launcher.network.HttpClientManager;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.util.Logger;

import java.util.concurrent.TimeUnit;

public class CustomizationFetcher implements ResponseCallback {

    private final CustomizationListener listener;
    /**
     * Built once in the constructor and shared by every customization request this fetcher sends.
     */
    private final RetryPolicy<Response> retryPolicy;

    public CustomizationFetcher(CustomizationListener listener) {
        this.listener = listener;
        retryPolicy = ResponseRetryPolicy.builder()
                .setMaxRetries(3)
                .setDelay(10L, TimeUnit.SECONDS)
                .setCondition(RetryCondition.ALWAYS)
                .build();
    }

    public void requestCustomization() {
        Logger.info(this, "Customization Service", "Send Customization service request");
        // A fixed path with the Android device type as a query parameter, sent with an empty
        // header set.
        final Request request = Request.get(
                "com.blackberry.gdservice.launcher-customization",
                "/api/getlauncherdata?deviceType=Android",
                new Request.HeaderBuilder());
        HttpClientManager.getInstance().send(request, retryPolicy, this);
    }

    @Override
    public void onResponse(Response response, Request request) {
        Logger.info(this, "Customization Service", "Customization service response received : " + response.isSuccessful());
        if (!response.isSuccessful()) {
            // Null tells the listener the request failed, so the caller can clear its in-progress
            // state.
            listener.onCustomizationReceived(null);
            return;
        }

        // The error shape is checked before parsing as Customization, so an error body never
        // reaches the listener as data.
        APIError error = response.getBodyAs(APIError.class);
        if (error != null) {
            Logger.warn(this, "Customization Service", "Customization response contains error : " + error);
            listener.onCustomizationReceived(null);
            return;
        }
        listener.onCustomizationReceived(response.getBodyAs(Customization.class));
    }

    public interface CustomizationListener {
        void onCustomizationReceived(Customization customization);
    }
}
