/*
 * Gives each caller a session for one marker key. The session saves and clears that key through a
 * MarkerStore, and on notifyServiceUpdated it reads the stored value back and pushes it to the
 * caller's MarkerValueListener. Sessions are held only through weak references, so a caller must
 * keep the returned MarkerListener to keep receiving updates.
 */
package com.solmetro.launcher.marker;

import com.solmetro.launcher.policy.PolicyChangeListener;
import com.solmetro.launcher.util.CollectionUtils;
import com.solmetro.launcher.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MarkerServiceImpl implements MarkerServiceFactory {
    private final MarkerStore store;
    /**
     * Holds one weak entry per createMarkerService call, in creation order.
     */
    private final List<WeakReference<PolicyChangeListener>> sessions = new ArrayList<>();

    public MarkerServiceImpl(MarkerStore store) {
        this.store = store;
    }

    public void notifyServiceUpdated() {
        Logger.debug(MarkerServiceImpl.class, "Marker Service", "Notify service updated.");
        CollectionUtils.forEachReferent(sessions, new CollectionUtils.Consumer<PolicyChangeListener>() {
            @Override
            public void accept(PolicyChangeListener listener) {
                listener.onPoliciesChanged();
            }
        });
    }

    public MarkerListener createMarkerService(final String key, final MarkerValueListener listener) {
        Logger.debug(MarkerServiceImpl.class, "Marker Service", "Create service for " + key);
        MarkerSession session = new MarkerSession() {
            @Override
            public void onMarkerUpdated(String marker) {
                Logger.debug(MarkerServiceImpl.class, "Marker Service", "Update marker request for " + key);
                store.saveMarker(key, marker);
            }

            @Override
            public void onMarkerRemoved() {
                Logger.debug(MarkerServiceImpl.class, "Marker Service", "Remove marker request for " + key);
                store.clearMarker(key);
            }

            @Override
            public void onPoliciesChanged() {
                Logger.debug(MarkerServiceImpl.class, "Marker Service", "Update marker for " + key);
                // Reads the store at notification time instead of caching the value, so a marker
                // saved earlier through onMarkerUpdated is what gets reported.
                listener.onMarkerValue(store.loadMarker(key));
            }
        };
        sessions.add(new WeakReference<PolicyChangeListener>(session));
        return session;
    }

    /**
     * Combines both roles so one anonymous object can be kept as a PolicyChangeListener and
     * returned as a MarkerListener.
     */
    private interface MarkerSession extends MarkerListener, PolicyChangeListener {
    }

    public interface MarkerStore {
        void saveMarker(String key, String marker);

        String loadMarker(String key);

        void clearMarker(String key);
    }
}
