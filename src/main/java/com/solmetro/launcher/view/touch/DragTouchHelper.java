/*
 * Gates the touch and drop handling of launcher items on a single dragEnabled flag. Touch
 * listeners built for each view holder pass ACTION_DOWN to the DragHandler only while dragging is
 * enabled, and they never consume the event. A drop becomes an app click, and a drag-start
 * notification reaches the handler, only while dragging is disabled.
 */
package com.solmetro.launcher.view.touch;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.view.LaunchpadAppsAdapter;

public class DragTouchHelper {
    private DragHandler handler;
    private LaunchpadAppsAdapter.AppClickListener callback;

    private boolean dragEnabled;

    public DragTouchHelper(LaunchpadAppsAdapter.AppClickListener callback, DragHandler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void reset() {
    }

    public View.OnTouchListener createTouchListener(final RecyclerView.ViewHolder viewHolder) {
        return new View.OnTouchListener() {
            // Capture touch events.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The flag is read on every event, so a call to setDragEnabled also changes
                // listeners that are already attached.
                if (!dragEnabled) {
                    return false;
                }
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        handler.onTouchDown(viewHolder);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch and click
                // handling still runs.
                return false;

            }
        };
    }

    public void notifyDrop(LauncherItem item) {
        // While dragging is enabled, a drop is not passed on as a click.
        if (!dragEnabled)
            callback.onAppClick(item);

    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void notifyDragStart() {
        if (!dragEnabled) {
            handler.onDragStart();
        }
    }
}
