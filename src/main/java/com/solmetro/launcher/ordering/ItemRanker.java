/*
 * Gives an item's position in a prepared order; lower ranks sort first.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.apps.LauncherItem;

public interface ItemRanker {
    Integer rank(LauncherItem launcherItem);
}
