/*
 * Receives a list of items; OrderingManager sorts the given list in place.
 */
package com.solmetro.launcher.ordering;

import java.util.List;

public interface ListCallback<T> {
    void onItems(List<T> list);
}
