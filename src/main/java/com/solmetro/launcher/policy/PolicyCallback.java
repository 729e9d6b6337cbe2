/*
 * Callbacks by which the uploader reports loaded policies, deleted markers and save outcomes.
 */
package com.solmetro.launcher.policy;

import com.solmetro.launcher.models.Policies;

public interface PolicyCallback {

    void applyPolicies(Policies policies);

    void removeMarker(String id);

    void onPolicyResult(Policies policies, boolean success);
}
