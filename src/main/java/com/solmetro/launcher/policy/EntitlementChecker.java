/*
 * Process-wide tracker of whether each of three fixed feature ids is entitled. requestEntitlements
 * sends one versions request per feature through GDAndroid and records request id to feature;
 * onReceivedEntitlementVersions matches each reply to its feature, stores the new boolean and
 * notifies weakly held listeners only when the value changes. Every state starts false, so
 * isEntitled reports false until a reply arrives. All shared maps are guarded by the instance
 * lock.
 */
package com.solmetro.launcher.policy;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDEntitlementVersionsRequestCallback;
import com.solmetro.gd.GDVersion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntitlementChecker implements GDEntitlementVersionsRequestCallback {

    public interface EntitlementListener {

        void onEntitlementChanged(final String feature, final boolean active);
    }

    private static final class Holder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, with lazy
         * initialization made thread-safe by class loading.
         */
        private static final EntitlementChecker INSTANCE = new EntitlementChecker();
    }

    public static EntitlementChecker getInstance() {
        return Holder.INSTANCE;
    }

    public static void refresh() {
        getInstance().requestEntitlements();
    }

    /**
     * Weak references let listeners be collected without removing themselves; cleared entries are
     * pruned during notification.
     */
    private List<WeakReference<EntitlementListener>> listeners = new ArrayList<>();
    private Map<String, Boolean> entitlementStates = new HashMap<String, Boolean>() {{
        put("com.solmetro.feature.appstore", false);
        put("com.blackberry.feature.appstore", false);
        put("com.blackberry.feature.validatebemscertificate", false);
    }};

    // GD request id to feature id
    private Map<Integer, String> pendingRequests = new HashMap<>();

    public synchronized void requestEntitlements() {
        final GDAndroid android = GDAndroid.getInstance();
        // Repeated calls add new pending ids; earlier ids stay mapped until their own replies
        // arrive.
        pendingRequests.put(
                android.getEntitlementVersions("com.solmetro.feature.appstore", EntitlementChecker.this),
                    "com.solmetro.feature.appstore");
        pendingRequests.put(
                android.getEntitlementVersions("com.blackberry.feature.appstore", EntitlementChecker.this),
                    "com.blackberry.feature.appstore");
        pendingRequests.put(
                android.getEntitlementVersions("com.blackberry.feature.validatebemscertificate", EntitlementChecker.this),
                    "com.blackberry.feature.validatebemscertificate");
    }

    public synchronized boolean isEntitled(String featureId) {
        return entitlementStates.get(featureId);
    }

    @Override
    public synchronized void onReceivedEntitlementVersions(
            int requestId, int gdError, List<GDVersion> entitledGDVersions) {
        final String featureId = pendingRequests.get(requestId);
        if (featureId == null) {
            return;
        }
        // Removing the id makes a second reply with the same id fall into the null check above and
        // be ignored.
        pendingRequests.remove(requestId);

        // An error code or an empty version list both count as not entitled.
        final boolean entitled = gdError == 0 && !entitledGDVersions.isEmpty();
        // put returns the previous value, so only a change notifies; e.g. false then true
        // notifies, true then true does not.
        if (entitled != entitlementStates.put(featureId, entitled)) {
            notifyListeners(featureId, entitled);
        }
    }

    public synchronized void addListener(EntitlementListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Listeners run synchronously on the replying thread while this lock is held.
     */
    private synchronized void notifyListeners(final String feature, final boolean entitled) {
        Iterator<WeakReference<EntitlementListener>> i = listeners.iterator();
        while (i.hasNext()) {
            EntitlementListener listener = i.next().get();

            if (listener == null) {
                i.remove();
            } else {
                listener.onEntitlementChanged(feature, entitled);
            }
        }
    }
}
