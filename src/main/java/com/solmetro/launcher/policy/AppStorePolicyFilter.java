package com.solmetro.launcher.policy;

import com.solmetro.launcher.apps.AppDescriptor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AppStorePolicyFilter implements EntitlementChecker.EntitlementListener {

    /**
     * Maps an entitlement feature id to the "package.action" names of the store sections it
     * governs; a section matching a pattern is allowed only while that feature is entitled.
     */
    private static final Map<String, Pattern> APP_STORE_PATTERNS = new HashMap<String, Pattern>() {{
        put("com.solmetro.feature.appstore",
                Pattern.compile("com\\.solmetro\\.(gdgma)?(goodaccess\\.enterprise)?(android\\.gdagent)?\\.appstore"));
        put("com.blackberry.feature.appstore",
                Pattern.compile("com\\.rim\\.mobilefusion\\.client(\\.dev)?\\.bbappStore"));
    }};

    private WeakReference<PolicyChangeListener> listener;
    private EntitlementChecker entitlements;

    public AppStorePolicyFilter(final EntitlementChecker entitlements) {
        this.entitlements = entitlements;
        this.entitlements.addListener(this);
    }

    /**
     * Any entitlement change, for any feature, triggers a policy-change notification.
     */
    @Override
    public void onEntitlementChanged(final String feature, final boolean active) {
        notifyListener();
    }

    /**
     * The first pattern that matches decides; sections matching no pattern are always allowed.
     * HashMap order is unspecified, so the patterns must not overlap.
     */
    public synchronized boolean isAllowed(AppDescriptor app) {
        for (String feature : APP_STORE_PATTERNS.keySet()) {
            if (APP_STORE_PATTERNS.get(feature).matcher(app.getPackageName() + "." + app.getActivityName()).matches()) {
                return entitlements.isEntitled(feature);
            }
        }

        return true;
    }

    public void refresh() {
        entitlements.requestEntitlements();
    }

    public void setListener(final PolicyChangeListener listener) {
        this.listener = new WeakReference<PolicyChangeListener>(listener);
    }

    /**
     * The listener is held weakly, so nothing is notified once it has been collected.
     */
    public void notifyListener() {
        PolicyChangeListener changeListener = listener == null ? null : listener.get();
        if (changeListener == null) {
            return;
        }

        changeListener.onPoliciesChanged();
    }
}
