/*
 * Static facade over one key-value store file holding launcher settings. These cover coach marks
 * seen, local item ordering, launcher position and container sizes, section caching policies, a
 * marker service cache, customization state and web app data. Each value lives under a fixed
 * string key; setters return the store's success flag and getters supply defaults when a key is
 * absent. Paired values are written one key at a time and && stops at the first failed write, so
 * later keys of the pair keep their old values.
 */
package com.solmetro.launcher.cache;

import com.solmetro.launcher.customization.IconTimestamps;
import com.solmetro.launcher.geometry.PointF;
import com.solmetro.launcher.geometry.Size;
import com.solmetro.launcher.json.OrderingInfoSerializer;
import com.solmetro.launcher.models.OrderingInfo;
import com.solmetro.launcher.ordering.LocalOrderingStore;
import com.solmetro.launcher.storage.DeferredKeyValueStore;
import com.solmetro.launcher.storage.KeyValueStore;
import com.solmetro.launcher.util.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LauncherConfigStore {

    /**
     * Maps each caching policy source to its own storage key, keeping internal and external maps
     * apart.
     */
    public enum SectionPolicy {
        INTERNAL("sectionPoliciesInternal"),
        EXTERNAL("sectionPoliciesExternal");

        private final String key;

        SectionPolicy(final String key) {
            this.key = key;
        }
    }

    /**
     * Opened once when the class initializes and shared by every method.
     */
    private final static KeyValueStore store = DeferredKeyValueStore.open("launcher_config.json");

    /**
     * No instances; all access is static.
     */
    private LauncherConfigStore() {
    }

    public static HashSet<Integer> getCoachMarksSeen() {
        return store.getIntSet("coachMarksSeen");
    }

    public static boolean setCoachMarksSeen(Collection<Integer> ids) {
        return store.putCollection("coachMarksSeen", ids);
    }

    /**
     * Wraps the ordered items in an OrderingInfo with empty strings and the current time,
     * serializes it to JSON, and stores it after the two markers. && skips the remaining writes
     * once one fails.
     */
    public static boolean savePersonalization(LocalOrderingStore.OrderingState state) {
        final OrderingInfo orderingInfo = new OrderingInfo("", state.items, new Date(), "");
        final String orderingStr = new OrderingInfoSerializer().toJson(orderingInfo);

        return store.putSerializable("personalizationLocalMarker", state.localMarker) &&
                store.putSerializable("personalizationServerMarker", state.syncMarker) &&
                store.putSerializable("personalizationOrderList", orderingStr);
    }

    /**
     * Reads the three personalization keys back. A null stored order, or a null result from the
     * serializer, becomes an empty list, and missing markers come back null.
     */
    public static LocalOrderingStore.OrderingState getPersonalization() {
        final String orderingStr = store.getString("personalizationOrderList", "");
        final OrderingInfo orderingInfo = orderingStr == null ? null : new OrderingInfoSerializer().fromJson(orderingStr);

        return new LocalOrderingStore.OrderingState(store.getString("personalizationLocalMarker", null),
                store.getString("personalizationServerMarker", null),
                orderingInfo == null ? Collections.emptyList() : orderingInfo.order);
    }

    /**
     * Writes null under each key rather than removing it, and ignores the results.
     */
    public static void clearPersonalization() {
        store.putNull("personalizationLocalMarker");
        store.putNull("personalizationServerMarker");
        store.putNull("personalizationOrderList");
    }

    /**
     * Each coordinate defaults to -1 when not stored.
     */
    public static PointF getLauncherPosition() {
        return new PointF(store.getFloat("launcherPositionPartLeft", -1), store.getFloat("launcherPositionPartTop", -1));
    }

    public static boolean setLauncherPosition(PointF position) {
        return store.putSerializable("launcherPositionPartLeft", position.getX()) &&
                store.putSerializable("launcherPositionPartTop", position.getY());
    }

    /**
     * Width and height each default to 0; the offset size below follows the same pattern under its
     * own keys.
     */
    public static Size getContainerSize() {
        return new Size(store.getInt("launcherContainerWidth", 0), store.getInt("launcherContainerHeight", 0));
    }

    public static boolean setContainerSize(Size size) {
        return store.putSerializable("launcherContainerWidth", size.getWidth()) &&
                store.putSerializable("launcherContainerHeight", size.getHeight());
    }

    public static boolean setContainerOffsetSize(Size size) {
        return store.putSerializable("launcherContainerOffsetWidth", size.getWidth()) &&
                store.putSerializable("launcherContainerOffsetHeight", size.getHeight());
    }

    public static Size getContainerOffsetSize() {
        return new Size(store.getInt("launcherContainerOffsetWidth", 0), store.getInt("launcherContainerOffsetHeight", 0));
    }

    public static HashMap<String, Boolean> getCachingPolicies(SectionPolicy source) {
        return store.getMap(source.key, Boolean.class);
    }

    /**
     * map must not be null, since its size is logged before writing.
     */
    public static boolean setCachingPolicies(SectionPolicy source, HashMap<String, Boolean> map) {
        Logger.debug(LauncherConfigStore.class, "[Caching policies] origin: " + source + ", count: " + map.size());
        return store.putMap(source.key, map);
    }

    public static boolean setMarkerServiceCache(Map<String, String> map) {
        return store.putMap("markerServiceCache", map);
    }

    public static Map<String, String> getMarkerServiceCache() {
        return store.getMap("markerServiceCache", String.class);
    }

    public static boolean setCustomizationEnabled(boolean enabled) {
        Logger.debug(LauncherConfigStore.class, "[Caching castomization] enabled: " + enabled);
        return store.putSerializable("customizationEnabled", enabled);
    }

    /**
     * Stores the timestamps as a string map; the getter reads them back as Long values.
     */
    public static boolean setCustomizationCacheIcons(IconTimestamps icons) {
        return store.putMap("customizationCacheIcons", icons.asStringMap());
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean isCustomizationEnabled() {
        return store.getBoolean("customizationEnabled", false);
    }

    public static IconTimestamps getCustomizationCacheIcons() {
        return new IconTimestamps(store.getMap("customizationCacheIcons", Long.class));
    }

    /**
     * Empty string when nothing is stored; the change key getter behaves the same way.
     */
    public static String getWebAppsJson() {
        return store.getString("webAppsJson", "");
    }

    public static boolean setWebAppsJson(String json) {
        return store.putSerializable("webAppsJson", json);
    }

    public static String getWebAppsChangeKey() {
        return store.getString("webAppsChangeKey", "");
    }

    public static boolean setWebAppsChangeKey(String key) {
        return store.putSerializable("webAppsChangeKey", key);
    }

    /**
     * Defaults to 0 when no request time is stored.
     */
    public static long getWebAppsLastReqTime() {
        return store.getLong("webAppsLastReqTime", 0);
    }

    public static boolean setWebAppsLastReqTime(Long lastReqTime) {
        return store.putSerializable("webAppsLastReqTime", lastReqTime);
    }
}
