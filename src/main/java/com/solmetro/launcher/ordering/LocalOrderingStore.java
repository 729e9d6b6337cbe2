/*
 * Keeps the current ordering state in memory and mirrors it to LauncherConfigStore. The state is
 * loaded at construction, written by persist, updateSyncMarker and saveState when asked, and wiped
 * by clearState. Every change replaces the whole OrderingState instead of mutating it.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.models.OrderingItem;

import java.util.Collections;
import java.util.List;

public class LocalOrderingStore {

    private OrderingState state;

    public static class OrderingState {
        public final String localMarker;
        public final String syncMarker;
        public final List<OrderingItem> items;

        public OrderingState(String localMarker, String syncMarker, List<OrderingItem> items) {
            this.localMarker = localMarker;
            this.syncMarker = syncMarker;
            // unmodifiableList returns a view of the caller's list, so that list must not change
            // after it is passed in.
            this.items = Collections.unmodifiableList(items);
        }
    }

    public LocalOrderingStore() {
        state = LauncherConfigStore.getPersonalization();
    }

    List<OrderingItem> getOrderedItems() {
        return state.items;
    }

    String getLocalMarker() {
        return state.localMarker;
    }

    String getSyncMarker() {
        return state.syncMarker;
    }

    void updateSyncMarker(String marker) {
        state = new OrderingState(state.localMarker, marker, state.items);
        persist();
    }

    /**
     * With toStorage false, the new state lives only in memory until a later persist or
     * updateSyncMarker call.
     */
    void saveState(List<OrderingItem> items,
                   String local,
                   String sync,
                   boolean toStorage) {
        state = new OrderingState(local, sync, items);
        if (toStorage) {
            persist();
        }
    }

    void persist() {
        LauncherConfigStore.savePersonalization(state);
    }

    void clearState() {
        // Uses an empty list rather than null, so callers can compare and iterate without checks;
        // the null local marker is what isDefaultOrdering tests.
        state = new OrderingState(null, null, Collections.<OrderingItem>emptyList());
        LauncherConfigStore.clearPersonalization();
    }

    boolean isDefaultOrdering() {
        return state.localMarker == null;
    }
}
