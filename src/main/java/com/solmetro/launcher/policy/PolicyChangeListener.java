/*
 * Single callback signalled when applicable policies may have changed.
 */
package com.solmetro.launcher.policy;

public interface PolicyChangeListener {

    void onPoliciesChanged();
}
