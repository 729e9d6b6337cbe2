/*
 * Drives the launcher's ListView under Robolectric with synthetic touch events and checks three
 * things: a long click, where a drag stops at the end of the list, and how the scroll resets when
 * an adapter is replaced. setUp builds an activity and gives the list six 48 px items and a click
 * listener that records positions. touch sends one event that shares the latest down time, then
 * lets 20 ms of main-looper time pass. That way scrolling and click handling have run before the
 * next event or assertion.
 */
package com.solmetro.launcher.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A vertical list 100 px high of items 48 px high; with the default 1 px margin each takes 50 px.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewTest {

    private ListView list;
    /**
     * Holds the positions reported by the item click listener, in order; tests compare its
     * toString, e.g. "[0]".
     */
    private final List<Integer> clicked = new ArrayList<>();
    /**
     * Time of the latest ACTION_DOWN. Each later MOVE or UP reuses it, so the events form one
     * gesture.
     */
    private long downTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity, null);
        list.setAdapter(items(6));
        list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        // The 100x100 layout params fix the list's height at 100 px, and every pixel number in the
        // tests depends on that.
        activity.setContentView(list, new ViewGroup.LayoutParams(100, 100));
        frame();
    }

    private static BaseAdapter items(final int count) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = new View(parent.getContext());
                view.setMinimumHeight(48);
                view.setMinimumWidth(48);
                return view;
            }
        };
    }

    /**
     * Lets about one frame of main-looper time pass, so that posted layout, scroll and click work
     * runs.
     */
    private static void frame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void touch(int action, int y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // x is held at 20 px, inside the 100 px width, so only y moves between events.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 20, y, 0));
        frame();
    }

    @Test
    public void holdingAnItemLongClicksItOnce() {
        final List<Integer> longClicked = new ArrayList<>();
        list.setOnItemLongClickListener((parent, view, position, id) -> longClicked.add(position));
        // y 75 lies in the second item, which spans 51 to 99 px after its margin, so the expected
        // position is 1.
        touch(MotionEvent.ACTION_DOWN, 75);
        // One second of held time passes the long-press delay, and the list must report position 1
        // exactly once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[1]", longClicked.toString());
    }

    @Test
    public void dragStopsWithTheLastItemAtTheEnd() {
        // Three items take 150 px, only 50 more than the list height. So the 60 px drag from y 90
        // to y 30 must stop after 50: the first top goes from 1 to -49 and the last bottom from
        // 149 to 99.
        list.setAdapter(items(3));
        frame();
        touch(MotionEvent.ACTION_DOWN, 90);
        touch(MotionEvent.ACTION_MOVE, 60);
        touch(MotionEvent.ACTION_MOVE, 50);
        touch(MotionEvent.ACTION_MOVE, 30);
        // Content 150 px long in 100 px: scrolled by 50, the last item ends at the edge.
        assertEquals(-49, list.getChildAt(0).getTop());
        assertEquals(99, list.getChildAt(list.getChildCount() - 1).getBottom());
    }

    @Test
    public void newAdapterAfterScrollingStartsAtItsFirstItem() {
        touch(MotionEvent.ACTION_DOWN, 90);
        // Dragging up 120 px scrolls the six-item list, which has 300 px of content, away from its
        // start before the adapter is replaced.
        touch(MotionEvent.ACTION_MOVE, -30);
        touch(MotionEvent.ACTION_UP, -30);
        list.setAdapter(items(6));
        frame();
        // A top of 1 is the first item's 1 px margin with no scroll offset left over.
        assertEquals(1, list.getChildAt(0).getTop());
        // y 25 falls in the first item, which spans 1 to 49 px, so a tap there must report
        // position 0.
        touch(MotionEvent.ACTION_DOWN, 25);
        touch(MotionEvent.ACTION_UP, 25);
        assertEquals("[0]", clicked.toString());
    }
}
