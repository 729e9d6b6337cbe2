/*
 * Looks up one account's directory profile by posting a JSON request to the enterprise directory
 * service and reports the result to the DirectoryListener given at construction. requestProfile
 * builds the body and a retry policy and sends them; the HTTP client then calls onResponse. A
 * profile found in the answer is saved to ProfileCache, and the entry read back is passed on. A
 * failed response, an API error or an empty answer instead passes on whatever ProfileCache already
 * holds. Every branch of onResponse ends in exactly one listener call.
 */
package com.solmetro.launcher.directory;

import com.solmetro.launcher.network.HttpClientManager;
import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.message.MessageBody;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.cache.ProfileCache;
import com.solmetro.launcher.models.APIError;
import com.solmetro.launcher.util.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLookup implements ResponseCallback {

    private static final String TAG = "Profile Service";
    private final String account;
    private final DirectoryListener listener;

    ProfileLookup(String account, DirectoryListener listener) {
        this.account = account;
        this.listener = listener;
    }

    void requestProfile() {
        Logger.debug(this, TAG, "Request profile for " + Logger.mask(account));

        Request request = Request.post("com.solmetro.gdservice.enterprise.directory", "/directoryservice/lookupuser", null, new MessageBody(ContentType.JSON, buildRequestBody()));
        // Each request gets its own policy: at most 3 retries, 10 seconds apart, with the
        // response's success flag as the condition.
        RetryPolicy<Response> retryPolicy = ResponseRetryPolicy.builder().setMaxRetries(3).setDelay(10, TimeUnit.SECONDS).setCondition(new RetryCondition<Response>() {
            @Override
            public boolean test(Response response) {
                return response.isSuccessful();
            }
        }).build();

        HttpClientManager.getInstance().send(request, retryPolicy, this);
    }

    private JSONObject buildRequestBody() {
        JSONObject json = new JSONObject();
        try {
            // The account serves both as the account and as the search key; MaxNumber allows up to
            // 10 matches, though onResponse uses only the first.
            json.put("Account", account).put("SearchKey", account).put("MaxNumber", 10);
            json.put("UserShape", new JSONArray().put("DisplayName").put("GivenName").put("Surname").put("Photo").put("WeddingAnniversary"));
        } catch (JSONException e) {
            Logger.debug(this, TAG, "JSONException occurred when fetching profile.");
        }
        return json;
    }

    @Override
    public void onResponse(Response response, Request request) {
        // Unsuccessful responses, API errors and empty answers hand the listener the cached entry,
        // so the cache's pending lookup is cleared.
        if (!response.isSuccessful()) {
            listener.onLoaded(ProfileCache.getInstance().getProfile());
            return;
        }

        // An API error in the body is checked before the body is read as a profile array.
        APIError error = response.getBodyAs(APIError.class);
        if (error != null) {
            handleError(error.getErrorCode());
            listener.onLoaded(ProfileCache.getInstance().getProfile());
        } else {
            JSONArray profiles = response.getBodyAs(JSONArray.class);
            // Only the first profile is used.
            if (profiles != null && profiles.length() > 0) {
                handleProfile(profiles.optJSONObject(0));
            } else {
                listener.onLoaded(ProfileCache.getInstance().getProfile());
            }
        }
    }

    private void handleError(int code) {
        // Only code 2001 is logged; for every error code the listener still gets the cached entry.
        if (code == 2001) {
            Logger.debug(this, TAG, "onResponse: SUBSCRIPTION_NOT_FOUND");
        }
    }

    /**
     * The profile is saved first and then read back, so the listener receives the entry the cache
     * builds rather than the raw JSON.
     */
    protected synchronized void handleProfile(JSONObject json) {
        ProfileCache cache = ProfileCache.getInstance();

        cache.saveProfile(json);
        listener.onLoaded(cache.getProfile());
    }

}
