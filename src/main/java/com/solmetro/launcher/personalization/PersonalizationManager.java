/*
 * Merges app items and pinned items into one list and hands it to a ListRepository whenever either
 * input is replaced. Each setter runs a full merge, so setting both lists means two merges and two
 * repository updates.
 */
package com.solmetro.launcher.personalization;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonalizationManager {

    private ListRepository repository;

    private List<LauncherItem> pinnedItems = Collections.emptyList();
    private List<LauncherItem> appItems = Collections.emptyList();

    public PersonalizationManager(ListRepository repository) {
        this.repository = repository;
    }

    public ListRepository getRepository() {
        return repository;
    }

    public void setPinnedItems(List<LauncherItem> items) {
        pinnedItems = items;
        notifyChanged();
    }

    public void setAppItems(List<LauncherItem> items) {
        appItems = items;
        notifyChanged();
    }

    private void notifyChanged() {
        // Merges the latest lists of both kinds; before the other setter has run, that list is
        // still the initial empty one.
        repository.setItems(mergeItems(appItems, pinnedItems));
    }

    private List<LauncherItem> mergeItems(List<LauncherItem> appItems, List<LauncherItem> pinnedItems) {
        // Matches pinned items of type 4 or 5
        List<LauncherItem> validPinned = CollectionUtils.reject(pinnedItems, new CollectionUtils.Predicate<LauncherItem>() {
            @Override
            public Boolean apply(LauncherItem item) {
                return item.getType() == 4 || item.getType() == 5;
            }
        });

        // The merge works on a copy of appItems, so the stored app list is not changed by
        // addAllContained.
        ArrayList<LauncherItem> merged = new ArrayList<LauncherItem>(appItems);
        CollectionUtils.addAllContained(merged, validPinned);

        return merged;
    }
}
