/*
 * Callbacks signalling that a selection was made and that it was cleared.
 */
package com.solmetro.launcher.view.touch;

public interface SelectionListener {

    void onSelected();

    void onCleared();
}
