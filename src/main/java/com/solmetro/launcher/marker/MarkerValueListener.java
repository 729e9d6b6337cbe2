/*
 * Receives the current marker value read back from the marker store.
 */
package com.solmetro.launcher.marker;

public interface MarkerValueListener {
    void onMarkerValue(String marker);
}
