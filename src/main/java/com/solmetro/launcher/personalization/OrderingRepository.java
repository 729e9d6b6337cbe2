/*
 * A ListRepository that also hands each new item list to a ListCallback store, and republishes its
 * last list whenever the ordering changes. Its own items field hides the parent's.
 */
package com.solmetro.launcher.personalization;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.ordering.ListCallback;
import com.solmetro.launcher.ordering.OrderingManager;
import com.solmetro.launcher.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderingRepository extends ListRepository implements OrderingManager.OrderingChangeListener {

    private List<LauncherItem> items = Collections.emptyList();
    private ListCallback<LauncherItem> store;

    public OrderingRepository(ListCallback<LauncherItem> store) {
        this.store = store;
    }

    @Override
    public void setItems(List<LauncherItem> items) {
        this.items = items;
        // The store and the superclass both receive this one copy, so they share it, apart from
        // the caller's list.
        ArrayList<LauncherItem> backup = new ArrayList<LauncherItem>(items);
        store.onItems(backup);
        super.setItems(backup);
    }

    @Override
    public void onStateChanged() {
        Logger.debug(OrderingRepository.class, "Personalization Service", "Order has changed. Update repository.");
        // Resends the last list, so the store and listeners get a fresh copy; before any setItems
        // this sends an empty list.
        setItems(items);
    }
}
