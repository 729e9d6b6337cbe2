/*
 * Owns the request executor that every send call goes through, built around a GD HTTP client whose
 * peer verification follows an entitlement. On construction the singleton registers itself as an
 * entitlement listener. When the certificate-validation entitlement changes, it builds a new
 * client and executor and replaces the adapter field, so sends after that point use the new
 * setting.
 */
package com.solmetro.launcher.network;

import android.support.annotation.NonNull;

import com.solmetro.gd.apache.http.params.HttpConnectionParams;
import com.solmetro.gd.apache.http.params.HttpParams;
import com.solmetro.gd.net.GDHttpClient;
import com.solmetro.launcher.message.NetworkCall;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.policy.EntitlementChecker;
import com.solmetro.launcher.util.Logger;

public class HttpClientManager implements EntitlementChecker.EntitlementListener {

    private com.solmetro.launcher.network.request.BaseRequestTask adapter;
    private EntitlementChecker settings;

    public static HttpClientManager getInstance() {
        return Holder.instance;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that lazy and thread-safe.
     */
    private static final class Holder {
        private static final HttpClientManager instance = new HttpClientManager(EntitlementChecker.getInstance());
    }

    private HttpClientManager(EntitlementChecker settings) {
        this.settings = settings;
        this.settings.addListener(this);
        this.adapter = createAdapter(this.settings.isEntitled("com.blackberry.feature.validatebemscertificate"));
    }

    /**
     * Pairs a new client with a DefaultRequestTask delegate, which builds each HTTP request and
     * judges its response, inside a RequestDispatcher that drives execution.
     */
    private com.solmetro.launcher.network.request.BaseRequestTask createAdapter(boolean peerVerificationEntitled) {
        return new com.solmetro.launcher.request.client.RequestDispatcher(createHttpClient(peerVerificationEntitled), new com.solmetro.launcher.network.request.DefaultRequestTask());
    }

    @Override
    public void onEntitlementChanged(String entitlement, boolean enabled) {
        if (entitlement.equals("com.blackberry.feature.validatebemscertificate")) {
            this.adapter = createAdapter(enabled);
        }
    }

    private GDHttpClient createHttpClient(boolean peerVerificationEntitled) {
        GDHttpClient httpClient = new GDHttpClient();
        // When the entitlement is absent, server certificate peer verification is switched off on
        // this client.
        if (peerVerificationEntitled) {
            Logger.debug(this, "Peer Verification Enabled");
        } else {
            Logger.debug(this, "Peer Verification Disabled");
            httpClient.disablePeerVerification();
        }

        configureParams(httpClient.getParams());
        return httpClient;
    }

    private void configureParams(HttpParams httpParams) {
        // Connection and socket read timeouts are both 60000 ms, one minute. Stale checking tests
        // a pooled connection before it is reused.
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
    }

    public void send(@NonNull Request request, @NonNull RetryPolicy<Response> retryPolicy, @NonNull ResponseCallback callback) {
        // The request, callback and retry policy are wrapped into one NetworkCall and passed to
        // whichever adapter is current at the moment of the call.
        adapter.execute(new NetworkCall(request, callback, retryPolicy));
    }
}
