/*
 * Builds an ItemRanker for one specific list of launcher items.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LauncherItem;

import java.util.List;

public interface RankerFactory {
    ItemRanker createRanker(List<LauncherItem> list);
}
