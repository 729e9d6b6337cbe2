/*
 * Callbacks for a RecyclerView item's touch-down and for drag start and end.
 */
package com.solmetro.launcher.view.touch;

import android.support.v7.widget.RecyclerView;

public interface DragHandler {

    void onDragStart();

    void onDragEnd();

    void onTouchDown(RecyclerView.ViewHolder holder);
}
