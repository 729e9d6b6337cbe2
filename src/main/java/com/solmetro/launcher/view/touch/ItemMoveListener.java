/*
 * Callback for moving an item from one position to another, returning a boolean.
 */
package com.solmetro.launcher.view.touch;

public interface ItemMoveListener {
    boolean onItemMove(int fromPosition, int toPosition);
}
