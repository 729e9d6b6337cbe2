/*
 * Builds RelativeLayouts for callers. On API 23 and above it returns a subclass that gives its
 * stored drag listener a second chance at location and drop events that normal dispatch left
 * unhandled. Below that it returns a plain RelativeLayout.
 */
package com.solmetro.launcher.view;

import android.content.Context;
import android.os.Build;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Creates RelativeLayout instances.
 */
public class LayoutFactory {

    /**
     * Creates a RelativeLayout; on API 23 and above it also forwards drag location and drop events to its drag
     * listener when no child handled them.
     *
     * @param context activity context
     * @return RelativeLayout
     */
    public static RelativeLayout createLayout(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return createDragLayout(context);
        } else {
            return createPlainLayout(context);
        }
    }

    private static RelativeLayout createPlainLayout(Context context) {
        return new RelativeLayout(context);
    }

    private static RelativeLayout createDragLayout(Context context) {
        return new DragAwareLayout(context) {
            @Override
            public boolean dispatchDragEvent(DragEvent event) {
                // Normal dispatch to the children runs first. The listener is asked only when that
                // returns false, and only for a location or a drop event, since each
                // handleDragAction call accepts a single action.
                return super.dispatchDragEvent(event) || handleDragAction(event, DragEvent.ACTION_DRAG_LOCATION) || handleDragAction(event, DragEvent.ACTION_DROP);
            }
        };
    }

    private static class DragAwareLayout extends RelativeLayout {

        private View.OnDragListener dragListener;

        public DragAwareLayout(Context context) {
            super(context);
        }

        protected boolean handleDragAction(DragEvent event, int expectedDragAction) {
            // The listener receives null as its view and must return true for the event to count
            // as handled; with no listener set this returns false.
            return event.getAction() == expectedDragAction && dragListener != null && dragListener.onDrag(null, event);
        }

        @Override
        public void setOnDragListener(View.OnDragListener listener) {
            super.setOnDragListener(listener);
            // Keeps its own reference so handleDragAction can call the listener directly.
            dragListener = listener;
        }
    }

}
