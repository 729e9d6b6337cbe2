/*
 * Orders launcher items by the difference between their ItemRanker ranks, so the lower rank sorts
 * first. The class uses raw types and casts both arguments to LauncherItem.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LauncherItem;

import java.util.Comparator;

public class OrderingComparator implements Comparator {
    private ItemRanker ranker;

    public OrderingComparator(ItemRanker ranker) {
        this.ranker = ranker;
    }

    public int compareRank(LauncherItem x, LauncherItem y) {
        return ranker.rank(x) - ranker.rank(y);
    }

    @Override
    public int compare(Object x, Object y) {
        return compareRank((LauncherItem) x, (LauncherItem) y);
    }
}
