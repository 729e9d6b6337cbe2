/*
 * Tracks the stored timestamp of each density's icon. Entries are loaded from a string-keyed map
 * and written back through LauncherConfigStore after every put or remove. asStringMap supplies
 * that string-keyed form as an unmodifiable copy.
 */
package com.solmetro.launcher.customization;

import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.util.ScreenUtils.IconDensity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IconTimestamps {
    private final Map<IconDensity, Long> timestamps = new HashMap<>();

    /**
     * Null data gives an empty map. If two names resolve to the same density, the one iterated
     * later wins.
     */
    public IconTimestamps(Map<String, Long> data) {
        if (data != null) {
            for (Map.Entry<String, Long> entry : data.entrySet()) {
                timestamps.put(IconDensity.fromName(entry.getKey()), entry.getValue());
            }
        }
    }

    public boolean hasIcon(IconDensity key) {
        return timestamps.containsKey(key);
    }

    public boolean isEmpty() {
        return timestamps.isEmpty();
    }

    public boolean isStale(IconDensity key, Long newTimestamp) {
        // Stale when absent or strictly older. Example: stored 100 and new 100 gives false, while
        // new 101 gives true.
        return !hasIcon(key) || (timestamps.get(key) < newTimestamp);
    }

    public void putTimestamp(IconDensity key, Long timestamp) {
        timestamps.put(key, timestamp);
        persist();
    }

    public void removeTimestamp(IconDensity key) {
        timestamps.remove(key);
        persist();
    }

    Set<IconDensity> getKeys() {
        // A live view of the keys; IconStorage copies it before exposing it.
        return timestamps.keySet();
    }

    private void persist() {
        // Saved on every change, so persisted timestamps match memory after each put or remove.
        LauncherConfigStore.setCustomizationCacheIcons(this);
    }

    public Map<String, Long> asStringMap() {
        Map<String, Long> map = new HashMap<>();
        for (Map.Entry<IconDensity, Long> entry : timestamps.entrySet()) {
            map.put(entry.getKey().name(), entry.getValue());
        }
        return Collections.unmodifiableMap(map);
    }
}
