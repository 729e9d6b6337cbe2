/*
 * Reads, writes and deletes JSON entries under one key path on a user-scoped store service, and
 * reports results through a Callback. save sends a PUT and, if the server answers 404, hands the
 * same data to create, which POSTs it. load sends a GET and decodes the body into the given class.
 * Every operation goes through HttpClientManager with up to 3 retries spaced 10 seconds apart; the
 * operations differ only in which responses their retry condition accepts.
 */
package com.solmetro.launcher.network;

import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.message.MessageBody;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.RetryPolicyBuilder;
import com.solmetro.launcher.util.Logger;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class JsonStoreClient<T> {

    /**
     * onLoaded is called only when a GET succeeds, so a failed load produces no callback at all.
     */
    public interface Callback<T> {
        void onSuccess(T entry);

        void onFailure(T entry);

        void onDeleted(String key);

        void onLoaded(T data);
    }

    private final Callback<T> callback;
    private final String key;
    private final RetryPolicyBuilder<Response> retryPolicyBuilder;

    public JsonStoreClient(String key, Callback<T> callback) {
        // For key "prefs" the path becomes "/jsonstore/prefs"; it is resolved against the service
        // base URL when the request is built.
        this.key = String.format("/jsonstore/%s", key);
        this.callback = callback;
        // The condition accepts any non-null response, including error statuses such as 404, so
        // save can see that status and fall back to create. The builder is kept, and a new policy
        // is built for each request.
        retryPolicyBuilder = ResponseRetryPolicy.builder().setCondition(new RetryCondition<Response>() {
            @Override
            public boolean test(Response response) {
                return response != null;
            }
        }).setMaxRetries(3).setDelay(10L, TimeUnit.SECONDS);
    }

    public void save(final T data) {
        Request request = Request.put("com.solmetro.gdservice.enterprise.followme", key, buildHeaders(), new MessageBody(ContentType.JSON, data));
        HttpClientManager.getInstance().send(request, retryPolicyBuilder.build(), new ResponseCallback() {
            @Override
            public void onResponse(Response response, Request request) {
                // On 404 the same data is sent again as a POST by create, and success or failure
                // is reported from there.
                if (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                    create(data);
                } else if (response.isSuccessful()) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure(data);
                }
            }
        });
    }

    public void load(final Class<T> dataClass) {
        Logger.debug(JsonStoreClient.class, "Get jsonstore entry for " + key);
        Request request = Request.get("com.solmetro.gdservice.enterprise.followme", key, buildHeaders());
        HttpClientManager.getInstance().send(request, retryPolicyBuilder.build(), new ResponseCallback() {
            @Override
            public void onResponse(Response response, Request request) {
                if (response.isSuccessful()) {
                    callback.onLoaded(response.getBodyAs(dataClass));
                }
            }
        });
    }

    private void create(final T data) {
        Logger.debug(JsonStoreClient.class, "Create jsonstore entry for " + key);
        Request request = Request.post("com.solmetro.gdservice.enterprise.followme", key, buildHeaders(), new MessageBody(ContentType.JSON, data));
        // Unlike save, this condition accepts only a successful response, so an unsuccessful
        // answer is retried instead of accepted.
        HttpClientManager.getInstance().send(request, ResponseRetryPolicy.builder().setMaxRetries(3).setDelay(10L, TimeUnit.SECONDS).setCondition(new RetryCondition<Response>() {
            @Override
            public boolean test(Response response) {
                return response != null && response.isSuccessful();
            }
        }).build(), new ResponseCallback() {
            @Override
            public void onResponse(Response response, Request request) {
                if (response.isSuccessful()) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailure(data);
                }
            }
        });

    }

    public void delete(final String entryKey) {
        // The entry key is appended as one more path segment, as in "/jsonstore/prefs/item1".
        Request request = Request.delete("com.solmetro.gdservice.enterprise.followme", key + '/' + entryKey, buildHeaders());
        HttpClientManager.getInstance().send(request, ResponseRetryPolicy.builder().setMaxRetries(3).setDelay(10L, TimeUnit.SECONDS).setCondition(new RetryCondition<Response>() {
            @Override
            public boolean test(Response response) {
                // A 404 is accepted as well, so deleting a missing entry is not retried. onDeleted
                // still fires only for a successful status, so a 404 produces no callback.
                return response != null && (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND || response.isSuccessful());
            }
        }).build(), new ResponseCallback() {
            @Override
            public void onResponse(Response response, Request request) {
                if (response.isSuccessful()) {
                    callback.onDeleted(entryKey);
                }
            }
        });
    }

    private Request.HeaderBuilder buildHeaders() {
        // Every request carries the scope header set to USER.
        return new Request.HeaderBuilder().add("X-Good-GEMS-Scope", "USER");
    }
}
