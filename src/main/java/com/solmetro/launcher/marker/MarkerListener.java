/*
 * Asks for the stored marker to be replaced with a new value or removed.
 */
package com.solmetro.launcher.marker;

public interface MarkerListener {
    void onMarkerUpdated(String marker);

    void onMarkerRemoved();
}
