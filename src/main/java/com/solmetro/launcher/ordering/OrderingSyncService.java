/*
 * Talks to a per-device JSON store entry for the launcher ordering and turns its results into
 * OrderingSyncCallback calls. saveOrdering and resendOrdering upload an OrderingInfo with the
 * marker and the current time, removeOrdering deletes the entry, and requestOrdering loads it. The
 * JsonStoreClient reports back through onSuccess, onFailure, onDeleted or onLoaded. Upload results
 * carry their marker inside the OrderingInfo, which is how OrderingManager tells them apart.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.models.OrderingInfo;
import com.solmetro.launcher.models.OrderingItem;
import com.solmetro.launcher.network.JsonStoreClient;
import com.solmetro.launcher.util.CollectionUtils;
import com.solmetro.launcher.util.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OrderingSyncService implements JsonStoreClient.Callback<OrderingInfo> {
    private final JsonStoreClient<OrderingInfo> syncStore;
    private OrderingSyncCallback callback;

    public interface OrderingSyncCallback {
        void onSubmitSucceeded(String marker);

        void onSubmitFailed(String marker);

        void onOrderingRemoved();

        void onOrderingReceived(List<OrderingItem> list, String marker);
    }

    public OrderingSyncService(OrderingSyncCallback callback) {
        String deviceKey = DeviceKey.deviceKey;
        Logger.debug(OrderingSyncService.class, "Personalization Service", "Sync service created for " + deviceKey);
        // The store key includes the device key, so each manufacturer and model pair gets its own
        // server record.
        this.syncStore = new JsonStoreClient<>(String.format("launchercustomizationinfo_%s", deviceKey), this);
        this.callback = callback;
    }

    public void saveOrdering(List<LauncherItem> items, String marker) {
        // Converts launcher items with OrderingItemMapper; resendOrdering sends items that are
        // already converted.
        List<OrderingItem> orderingItems = CollectionUtils.mapList(items, new OrderingItemMapper());
        Logger.debug(OrderingSyncService.class, "Personalization Service", "Send ordering to server.");
        syncStore.save(new OrderingInfo("launchercustomizationinfo", orderingItems, new Date(), marker));
    }

    public void resendOrdering(List<OrderingItem> items, String marker) {
        Logger.debug(OrderingSyncService.class, "Personalization Service", "Resend cashed ordering to server.");
        syncStore.save(new OrderingInfo("launchercustomizationinfo", items, new Date(), marker));
    }

    public void removeOrdering() {
        Logger.debug(OrderingSyncService.class, "Personalization Service", "Remove ordering from server.");
        // This is the same fixed id string that the two upload methods put into OrderingInfo.
        syncStore.delete("launchercustomizationinfo");
    }

    public void requestOrdering() {
        Logger.debug(OrderingSyncService.class, "Personalization Service", "Request ordering from server.");
        syncStore.load(OrderingInfo.class);
    }

    public void onSuccess(OrderingInfo orderingInfo) {
        callback.onSubmitSucceeded(orderingInfo.marker);
    }

    public void onFailure(OrderingInfo orderingInfo) {
        // Reports the marker of the upload that failed, which OrderingManager uses to put the
        // marker service back.
        callback.onSubmitFailed(orderingInfo.marker);
    }

    public void onDeleted(String id) {
        // Reads persisted state through a new LocalOrderingStore instead of a shared one. Removal
        // is reported only when no local order exists at that point, so an order the user saved
        // after clearing is not wiped.
        if (new LocalOrderingStore().getLocalMarker() == null) {
            callback.onOrderingRemoved();
        }
    }

    public void onLoaded(OrderingInfo info) {
        // A missing record is treated as a removal, which sends OrderingManager back to the
        // default ordering.
        if (info == null) {
            Logger.debug(OrderingSyncService.class, "Personalization Service", "We receive empty ordering from server.");
            this.callback.onOrderingRemoved();
            return;
        }
        Logger.debug(OrderingSyncService.class, "Personalization Service", "Ordering received from server. Notify listener.");
        this.callback.onOrderingReceived(info.order, info.marker);
    }

    static class OrderingItemMapper implements CollectionUtils.Mapper<LauncherItem, OrderingItem> {
        OrderingItemMapper() {
        }

        /**
         * Every item becomes an Application entry with no children. Its boolean argument is true
         * only when the item's type is 1, and the item's unique id is passed along.
         */
        public OrderingItem apply(LauncherItem item) {
            return new OrderingItem(
                    OrderingItem.Type.Application,
                    null,
                    item.getType() == 1,
                    item.getUniqueId(),
                    Collections.emptyList());
        }
    }
}
