/*
 * Creates a marker session bound to one key, which reports values to the given listener.
 */
package com.solmetro.launcher.marker;

public interface MarkerServiceFactory {
    MarkerListener createMarkerService(String key, MarkerValueListener listener);
}
