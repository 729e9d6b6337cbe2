package com.solmetro.launcher.view.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback of the apps grid: items are dragged in every direction (also after a
 * long press), moves go to the ItemMoveListener, and there is no swipe. A holder that is a
 * SelectionListener hears when its drag starts and ends.
 */
public class TouchCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener listener;

    public TouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returns the listener's answer: true tells ItemTouchHelper the item moved, so dragging
        // continues from the new position.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipe is not enabled (no swipe flags), so this is never called.
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Super first, so ItemTouchHelper's own selection handling runs before the holder reacts.
        super.onSelectedChanged(viewHolder, actionState);
        // Only a drag start notifies; the end arrives through clearView, since the idle state
        // comes with a null holder.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof SelectionListener) {
            ((SelectionListener) viewHolder).onSelected();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Called once the drag ends or is cancelled, after the helper has reset the view.
        if (viewHolder instanceof SelectionListener) {
            ((SelectionListener) viewHolder).onCleared();
        }
    }
}
