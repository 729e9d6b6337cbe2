/*
 * Ranks launcher items by a fixed table of package-name and type pairs. Items missing from the
 * table go after all listed ones, in the order they are seen. createRanker groups items by
 * priority in a TreeMap and flattens the groups in ascending order, and the returned ranker
 * answers with an item's index in that flat list. The fallback counter lives on the instance, so
 * unlisted items get higher numbers on each later call.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LaunchItem;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DefaultOrderingStrategy implements RankerFactory {
    /**
     * Priorities start at 1 and rise in put order, so a line's position in this block is its rank.
     * Lookups rely on LaunchItem equality over package name and type. Every value stays far below
     * 1000, so every listed pair sorts before any unlisted one.
     */
    public static final Map<LaunchItem, Integer> PRIORITY_MAP = new HashMap<LaunchItem, Integer>() {
        {
            int priority = 1;
            put(new LaunchItem("com.solmetro.gcs", 1), priority++);
            put(new LaunchItem("com.blackberry.gd.tasks", 1), priority++);
            put(new LaunchItem("com.blackberry.gd.notes", 1), priority++);

            put(new LaunchItem("com.solmetro.gcs", 3), priority++);

            put(new LaunchItem("com.solmetro.gcs.g3.enterprise", 1), priority++);
            put(new LaunchItem("com.blackberry.gd.tasks.enterprise", 1), priority++);
            put(new LaunchItem("com.blackberry.gd.notes.enterprise", 1), priority++);

            put(new LaunchItem("com.solmetro.gcs.g3.enterprise", 3), priority++);

            put(new LaunchItem("com.solmetro.eagoodconnect", 0), priority++);
            put(new LaunchItem("com.solmetro.goodconnect", 0), priority++);
            put(new LaunchItem("com.solmetro.goodconnect2.enterprise", 0), priority++);

            put(new LaunchItem("com.solmetro.goodaccess.enterprise", 1), priority++);
            put(new LaunchItem("com.solmetro.gdgma", 1), priority++);

            put(new LaunchItem("com.solmetro.gdgma", 3), priority++);
            put(new LaunchItem("com.solmetro.goodaccess.enterprise", 3), priority++);

            put(new LaunchItem("com.solmetro.gcs", 2), priority++);
            put(new LaunchItem("com.blackberry.gd.tasks", 2), priority++);
            put(new LaunchItem("com.blackberry.gd.notes", 2), priority++);

            put(new LaunchItem("com.solmetro.gcs.g3.enterprise", 2), priority++);
            put(new LaunchItem("com.blackberry.gd.tasks.enterprise", 2), priority++);
            put(new LaunchItem("com.blackberry.gd.notes.enterprise", 2), priority++);

            put(new LaunchItem("com.solmetro.gdgma", 2), priority++);
            put(new LaunchItem("com.solmetro.goodaccess.enterprise", 2), priority++);

            put(new LaunchItem("com.solmetro.share", 0), priority++);
            put(new LaunchItem("com.solmetro.goodshare.enterprise", 0), priority++);
        }
    };
    /**
     * Starts at 1000 and goes up once per unlisted item. Example: two unknown items seen in that
     * order get 1000 and 1001, which keeps their input order.
     */
    private int nextFallbackPriority = 1000;

    private Integer resolvePriority(LauncherItem launcherItem) {
        Integer priority;
        // Builds a key from the item's package name and type so it can be looked up in the table.
        LaunchItem launchItem = new LaunchItem(launcherItem.getPackageName(), launcherItem.getType());
        if (PRIORITY_MAP.containsKey(launchItem)) {
            priority = PRIORITY_MAP.get(launchItem);
        } else {
            priority = nextFallbackPriority;
            nextFallbackPriority++;
        }
        return priority;
    }

    private void groupByPriority(Map<Integer, List<LauncherItem>> map, LauncherItem item) {
        Integer priority = resolvePriority(item);
        // Items that share a priority, such as two items with the same listed pair, stay together
        // in one list in input order.
        List<LauncherItem> list = map.containsKey(priority) ? map.get(priority) : new ArrayList<LauncherItem>();
        list.add(item);
        map.put(priority, list);
    }

    public ItemRanker createRanker(List<LauncherItem> items) {
        // A TreeMap iterates its keys in ascending order, which is what puts priority 1 first
        // after flattening.
        Map<Integer, List<LauncherItem>> map = new TreeMap<>();
        for (LauncherItem item : items) {
            groupByPriority(map, item);
        }
        final List<LauncherItem> ranked = CollectionUtils.flattenInto(map.values(), new ArrayList<LauncherItem>());
        return new ItemRanker() {
            @Override
            public Integer rank(LauncherItem item) {
                // indexOf relies on LauncherItem equality, so an item that was not in the list
                // given to createRanker ranks -1.
                return ranked.indexOf(item);
            }
        };
    }
}
