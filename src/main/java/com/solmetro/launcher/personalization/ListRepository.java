/*
 * A repository of launcher items backed by one list that is replaced as a whole. setItems stores
 * the new list and notifies listeners with that same list, and fetch returns the current one. It
 * starts as an immutable empty list.
 */
package com.solmetro.launcher.personalization;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.apps.Repository;
import com.solmetro.launcher.util.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListRepository extends Repository<LauncherItem> {

    private List<LauncherItem> items = Collections.emptyList();

    public void setItems(List<LauncherItem> items) {
        this.items = items;
        Logger.debug(ListRepository.class, "Personalization Service", "Repository has changed. Notify listeners.");
        notifyListeners(this.items);
    }

    public List<LauncherItem> getItems() {
        return items;
    }

    @Override
    public Collection fetch() {
        return getItems();
    }
}
