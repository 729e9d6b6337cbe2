/*
 * Connects a PolicyCallback to a JsonStoreClient named "launcher". requestPolicies, uploadPolicies
 * and deleteMarker start store operations, and the store's load, save and delete outcomes come
 * back here and are passed on as applyPolicies, onPolicyResult and removeMarker.
 */
package com.solmetro.launcher.policy;

import com.solmetro.launcher.models.Policies;
import com.solmetro.launcher.network.JsonStoreClient;
import com.solmetro.launcher.util.Logger;

public class PolicyUploader implements JsonStoreClient.Callback<Policies> {

    private final PolicyCallback listener;
    private final JsonStoreClient<Policies> channel;

    public PolicyUploader(final PolicyCallback listener) {
        this.listener = listener;
        // Registers this object as the store's callback, so every outcome is routed back through
        // it to the given listener.
        channel = new JsonStoreClient<>("launcher", this);
    }

    @Override
    public void onSuccess(Policies value) {
        listener.onPolicyResult(value, true);
    }

    @Override
    public void onFailure(Policies value) {
        listener.onPolicyResult(value, false);
    }

    @Override
    public void onDeleted(String id) {
        listener.removeMarker(id);
    }

    @Override
    public void onLoaded(Policies model) {
        listener.applyPolicies(model);
    }

    public void requestPolicies() {
        Logger.info(PolicyUploader.class, "Receive policies from server.");
        channel.load(Policies.class);
    }

    public void deleteMarker(String id) {
        channel.delete(id);
    }

    public void uploadPolicies(Policies policies) {
        Logger.info(PolicyUploader.class, "Upload policies to server.");
        channel.save(policies);
    }
}
