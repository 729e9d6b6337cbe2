/*
 * Ranks launcher items by the position of their unique id in a list built from the saved app ids
 * in LocalOrderingStore and the ids of the current items. The list is fixed when createRanker
 * runs, so a later change to the store needs a new ranker.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.models.OrderingItem;
import com.solmetro.launcher.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsRankerFactory implements RankerFactory {
    private final LocalOrderingStore store;

    public SettingsRankerFactory(LocalOrderingStore store) {
        this.store = store;
    }

    public ItemRanker createRanker(List<LauncherItem> items) {
        List<String> keys = CollectionUtils.mapList(items, new CollectionUtils.Mapper<LauncherItem, String>() {
            @Override
            public String apply(LauncherItem item) {
                return item.getUniqueId();
            }
        });
        List<String> savedItems = CollectionUtils.mapList(store.getOrderedItems(), new OrderingItemIdMapper());

        // Starts from the saved order. The ranker returns the item's index in this list after the
        // two CollectionUtils calls, or -1 if its id is absent.
        final List<String> orderedIds = new ArrayList<>(savedItems);
        CollectionUtils.retainAll(orderedIds, keys);
        CollectionUtils.addAllContained(orderedIds, keys);

        return new ItemRanker() {
            @Override
            public Integer rank(LauncherItem item) {
                return orderedIds.indexOf(item.getUniqueId());
            }
        };
    }

    private class OrderingItemIdMapper implements CollectionUtils.Mapper<OrderingItem, String> {

        @Override
        public String apply(OrderingItem input) {
            // These ids are compared with LauncherItem.getUniqueId values, so appId must hold the
            // same form of id.
            return input.appId;
        }
    }
}
