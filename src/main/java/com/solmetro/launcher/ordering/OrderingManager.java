/*
 * Keeps the launcher's app order in step with a server copy using two markers in
 * LocalOrderingStore: a local marker for the order held here and a sync marker for the latest
 * order the server is known to have. Marker values from the marker service decide whether to
 * reset, resend, fetch or do nothing. Fetched orderings and submit results come back through the
 * sync callbacks. onItems sorts with the current RankerFactory, which switches from the default
 * table to saved settings once a custom order exists.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.marker.MarkerListener;
import com.solmetro.launcher.marker.MarkerServiceFactory;
import com.solmetro.launcher.marker.MarkerValueListener;
import com.solmetro.launcher.models.OrderingItem;
import com.solmetro.launcher.models.Policies;
import com.solmetro.launcher.policy.PolicyInterceptor;
import com.solmetro.launcher.util.CollectionUtils;
import com.solmetro.launcher.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class OrderingManager implements MarkerValueListener, ListCallback<LauncherItem>, OrderingSyncService.OrderingSyncCallback {
    private RankerFactory rankerFactory;
    private LocalOrderingStore store;
    private MarkerListener markerService;
    private OrderingSyncService syncService;
    private OrderingChangeListener listener;

    public interface OrderingChangeListener {
        void onStateChanged();
    }

    public OrderingManager(LocalOrderingStore store, MarkerServiceFactory markerFactory, OrderingChangeListener listener) {
        this.store = store;
        this.syncService = new OrderingSyncService(this);
        // The per-device key here is the same string PolicyMarkerHandler reads from policies, so
        // both paths update one marker.
        this.markerService = markerFactory.createMarkerService(String.format("launchercustomizationsyncmarker_%s", DeviceKey.deviceKey), this);
        this.listener = listener;
        // Chosen from persisted state: a stored local marker means a custom order exists, so the
        // saved settings rank items.
        this.rankerFactory = store.isDefaultOrdering() ? new DefaultOrderingStrategy() : new SettingsRankerFactory(store);
    }

    @Override
    public void onSubmitSucceeded(String marker) {
        Logger.debug(OrderingManager.class, "Personalization Service", "Ordering submitted successfully with marker : " + marker);
        // On success, the stored server marker moves to the marker just submitted.
        this.markerService.onMarkerUpdated(marker);
    }

    @Override
    public void onSubmitFailed(String marker) {
        Logger.debug(OrderingManager.class, "Personalization Service", "Ordering submit failure with marker : " + marker);
        // On failure, the marker service is set back to the last known sync marker instead of the
        // failed one.
        markerService.onMarkerUpdated(store.getSyncMarker());
    }

    @Override
    public void onMarkerValue(String marker) {
        String syncMarker = store.getSyncMarker();
        String localMarker = store.getLocalMarker();
        List<OrderingItem> items = store.getOrderedItems();
        Logger.debug(OrderingManager.class, "Personalization Service", "Marker received : " + marker);
        // When the server has no marker and a sync marker was seen before, the server copy was
        // removed, so state falls back to default. Otherwise a local order that never reached the
        // server is uploaded; when both are null, nothing happens.
        if (marker == null) {
            if (syncMarker != null) {
                Logger.debug(OrderingManager.class, "Personalization Service", "Marker has been removed from server. Reset to default ordering.");
                resetLocalState();
                notifyListener();
            } else if (localMarker != null) {
                Logger.debug(OrderingManager.class, "Personalization Service", "Local ordering was never uploaded. Resend ordering");
                syncService.resendOrdering(items, localMarker);
            }
        } else if (localMarker == null) {
            Logger.debug(OrderingManager.class, "Personalization Service", "Request ordering. Set sync marker to " + marker);
            store.updateSyncMarker(marker);
            syncService.requestOrdering();
        } else if (!marker.equals(localMarker)) {
            // The server still has the last synced marker while the local marker differs, so the
            // local order is newer and is sent again. Example: sync A, local B and server A means
            // B is resent.
            if (marker.equals(syncMarker)) {
                Logger.debug(OrderingManager.class, "Personalization Service", "Local ordering is newer than latest on server. Resend ordering");
                syncService.resendOrdering(items, localMarker);
                return;
            }
            // The server holds a marker that matches neither the local nor the sync marker, so its
            // ordering is fetched.
            Logger.debug(OrderingManager.class, "Personalization Service", "Request ordering. Set sync marker to " + marker);
            store.updateSyncMarker(marker);
            syncService.requestOrdering();
        } else {
            Logger.debug(OrderingManager.class, "Personalization Service", "No updates required. ordering is up to date.");
        }
    }

    @Override
    public void onOrderingReceived(List<OrderingItem> items, String marker) {
        Logger.debug(OrderingManager.class, "Personalization Service", "Ordering received : " + marker);
        // A matching local marker means this device already holds this ordering, so nothing is
        // saved.
        if (marker.equals(store.getLocalMarker())) {
            Logger.debug(OrderingManager.class, "Personalization Service", "We have the latest changes. skip.");
            return;
        }
        if (!marker.equals(store.getSyncMarker())) {
            // A mismatch is only logged; the received ordering is still adopted.
            Logger.debug(OrderingManager.class, "Personalization Service", "Received ordering is out of sync with marker service : " + marker + " != " + store.getSyncMarker());
        }
        // This must be checked before saveState, because after saving the local marker is non-null
        // and isDefaultOrdering returns false.
        if (store.isDefaultOrdering()) {
            Logger.debug(OrderingManager.class, "Personalization Service", "We have used default ordering. Switch to settings based ordering.");
            rankerFactory = new SettingsRankerFactory(store);
        }
        Logger.debug(OrderingManager.class, "Personalization Service", "Save received ordering to settings.");
        // Both markers become the received marker, so a later onMarkerValue with that value takes
        // the no-update branch.
        store.saveState(items, marker, marker, true);
        notifyListener();
    }

    private RankerFactory getRankerFactory() {
        return rankerFactory;
    }

    private ItemRanker rankerFor(List<LauncherItem> items) {
        return getRankerFactory().createRanker(items);
    }

    @Override
    public void onItems(List<LauncherItem> items) {
        Logger.debug(OrderingManager.class, "Personalization Service", "ApplyOrder get called.");
        // Sorts the caller's list in place, with a ranker rebuilt on every call from the current
        // factory.
        Collections.sort(items, new OrderingComparator(rankerFor(items)));
    }

    private void resetLocalState() {
        Logger.debug(OrderingManager.class, "Personalization Service", "Clear local state. Rollback to default ordering.");
        store.clearState();
        rankerFactory = new DefaultOrderingStrategy();
    }

    public void clearCustomOrdering() {
        Logger.debug(OrderingManager.class, "Personalization Service", "Clear custom ordering.");
        syncService.removeOrdering();
        // Read before resetLocalState clears both markers and written back after. Later marker
        // values then compare against the last server marker, while the local marker stays null,
        // which onDeleted checks before reporting the removal.
        String currentMarker = store.getSyncMarker();
        resetLocalState();
        store.updateSyncMarker(currentMarker);
        notifyListener();
    }

    @Override
    public void onOrderingRemoved() {
        Logger.debug(OrderingManager.class, "Personalization Service", "Ordering record has been removed from server. Clear marker info.");
        // Clears the stored marker as well, then resets to the default ordering.
        markerService.onMarkerRemoved();
        resetLocalState();
        notifyListener();
    }

    public void saveUserOrdering(List<LauncherItem> items) {
        List<OrderingItem> orderingItems = CollectionUtils.mapList(items, new OrderingSyncService.OrderingItemMapper());
        // Compares the mapped items with the stored list; equal lists change nothing, so saving an
        // unchanged order keeps the old markers.
        if (!store.getOrderedItems().equals(orderingItems)) {
            Logger.debug(OrderingManager.class, "Personalization Service", "Ordering has been updated by the user. Save ordering.");
            // Switched before saveState, which makes the local marker non-null and
            // isDefaultOrdering false.
            if (store.isDefaultOrdering()) {
                rankerFactory = new SettingsRankerFactory(store);
            }
            // A fresh random marker names this local edit. The sync marker is kept, so the local
            // and sync markers now differ.
            String localMarker = UUID.randomUUID().toString();
            String syncMarker = store.getSyncMarker();
            Logger.debug(OrderingManager.class, "Personalization Service", "Generated new local marker : " + localMarker + " ; sync marker : " + syncMarker);
            // Persisted right away, but uploaded only when exitEditMode runs.
            store.saveState(orderingItems, localMarker, syncMarker, true);
            notifyListener();
        }
    }

    public void exitEditMode(List<LauncherItem> items) {
        String localMarker = store.getLocalMarker();
        String syncMarker = store.getSyncMarker();
        // There is nothing to upload when no local order exists or the local order already matches
        // the server. Otherwise the given items, not the stored list, are sent with the local
        // marker.
        if (localMarker == null || (syncMarker != null && localMarker.equals(syncMarker))) {
            Logger.debug(OrderingManager.class, "Personalization Service", "User exit edit mode without modifying order.");
        } else {
            syncService.saveOrdering(items, store.getLocalMarker());
        }
    }

    private void notifyListener() {
        listener.onStateChanged();
    }

    public PolicyMarkerHandler createPolicyHandler() {
        return new PolicyMarkerHandler(store);
    }

    public static class PolicyMarkerHandler implements PolicyInterceptor {
        private LocalOrderingStore store;

        PolicyMarkerHandler(LocalOrderingStore store) {
            this.store = store;
        }

        public void intercept(Policies policies) {
            // Only policies without an id are inspected; when they carry this device's marker key,
            // its value becomes the sync marker without fetching anything.
            if (policies.getId() == null) {
                String markerKey = String.format("launchercustomizationsyncmarker_%s", DeviceKey.deviceKey);
                String markerVal = policies.getMarkers().get(markerKey);
                if (markerVal != null) {
                    this.store.updateSyncMarker(markerVal);
                }
            }
        }
    }
}
