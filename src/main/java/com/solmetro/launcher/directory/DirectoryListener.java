/*
 * Callback that receives a loaded directory profile entry.
 */
package com.solmetro.launcher.directory;

public interface DirectoryListener {

    void onLoaded(IconEntry entry);
}
