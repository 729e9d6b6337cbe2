/*
 * Lays out adapter views in a single line along one axis, vertical when orientation is 0 and
 * horizontal otherwise. It creates only as many views as cover the visible size and moves views
 * that scroll out into a scrap list for reuse. Touch handling tells a tap, a long press and a drag
 * apart using a 10 pixel slop. A drag moves scrollOffset, and the release starts a Fling whose
 * position is fed back through scrollContent every 10 ms. Each scroll change requests a layout,
 * and onLayout recycles, refills and positions children from scrollOffset plus removedStartSize.
 */
package com.solmetro.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.solmetro.launcher.R;

import java.util.LinkedList;

/**
 * A lightweight {@link android.widget.AdapterView}, this holds the Views in the AdapterView. This can be created in a
 * layout XML using custom attributes to define its orientation and the components gravity. The ListView slides
 * ItemViews to the top or left as long as there are views which can be pulled from the associated Adapter and there is
 * space available on screen. This can be used in a FrameLayout to make a vertical or horizontal scrollable container.
 */
public class ListView extends AdapterView<Adapter> {

    /**
     * Views removed from either end, handed back oldest first by getCachedView; cleared whenever
     * the adapter or orientation changes.
     */
    private final LinkedList<View> scrapViews = new LinkedList<View>();

    private Runnable longPressRunnable;
    private Runnable flingRunnable;

    private int orientation;
    private int itemMargin;
    private int itemGravity;

    private int touchDownX;
    private int touchDownY;
    /**
     * 0 means idle, 1 means a finger is down within the slop so a click or long press is still
     * possible, and 2 means dragging.
     */
    private int touchState = 0;

    /**
     * Summed getViewSize of the recycled items before firstPosition. Layout starts at scrollOffset
     * plus this, so the remaining children stay in place; fillBackward subtracts sizes again as
     * items return.
     */
    private int removedStartSize;
    /**
     * The scroll offset at the start of a drag or of a fling tick; the finger delta or the fling
     * distance is added to it.
     */
    private int baseScrollOffset;
    private int scrollOffset;
    /**
     * The lowest scroll offset the flinger springs back to. Integer.MIN_VALUE means it is not yet
     * known.
     */
    private int scrollBoundary = Integer.MIN_VALUE;

    /**
     * Adapter positions of the first and last child; child i shows item firstPosition + i.
     */
    private int firstPosition;
    private int lastPosition;

    private Adapter adapter;
    private VelocityTracker velocityTracker;
    private Fling flinger;
    private Rect hitRect;

    /**
     * A public constructor used by the layout inflater.
     *
     * @param context a required Android {@link Context}
     * @param attrs a standard AttributeSet
     */
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, com.solmetro.launcher.R.styleable.ListView, 0, 0);
        try {
            // Orientation defaults to 0, the vertical axis. An item gravity of 1 centres items
            // across the axis in layoutChildren.
            orientation = array.getInteger(com.solmetro.launcher.R.styleable.ListView_launcher_orientation, 0);
            itemMargin = (int)array.getDimension(com.solmetro.launcher.R.styleable.ListView_launcher_item_margin, 1.0F);
            itemGravity = array.getInteger(com.solmetro.launcher.R.styleable.ListView_launcher_items_gravity, 0);
        } finally {
            array.recycle();
        }

        flinger = new ListView.Fling();
        // scrollContent never lets scrollOffset rise above 0, so the fling's upper bound is 0.
        flinger.setMaxPosition(0.0F);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A new adapter starts at its first item, with no fling of the old content running, and
        // views of the old one are not reused.
        removeCallbacks(flingRunnable);
        scrollOffset = 0;
        removedStartSize = 0;
        firstPosition = 0;
        scrapViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    public void setSelection(int position) {
    }

    public View getSelectedView() {
        return null;
    }

    public void setOrientation(int orientation) {
        if(orientation == this.orientation) {
            return;
        }

        // Only 0 and 1 are accepted; any other value is ignored.
        if(orientation != 0 && orientation != 1) {
            return;
        }

        // A drag in progress ends as if released with no velocity.
        if(touchState == 2) {
            startFling(0.0F);
        }

        scrollOffset = 0;
        removedStartSize = 0;
        baseScrollOffset = 0;
        this.orientation = orientation;
        firstPosition = 0;
        lastPosition = 0;
        scrollBoundary = Integer.MIN_VALUE;
        if(flinger != null) {
            flinger.setMaxPosition(0.0F);
            flinger.setMinPosition((float)scrollBoundary);
        }

        scrapViews.clear();
        Adapter oldAdapter = adapter;
        // Clearing the adapter removes every child; setting the old one again refills from
        // position 0 along the new axis on the next layout.
        setAdapter((Adapter)null);
        setAdapter(oldAdapter);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                // Returns false so children still see the down event; only a move past the slop
                // takes over the gesture.
                return false;
            case MotionEvent.ACTION_MOVE:
                return exceedsTouchSlop(event);
            default:
                // Up or cancel before the slop was passed releases the gesture with no velocity.
                startFling(0.0F);
                return false;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if(getChildCount() == 0) {
            // With no children the gesture is not consumed.
            return false;
        }

        float velocity;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Already handled by onInterceptTouchEvent, which sees the down of every gesture.
                break;
            case MotionEvent.ACTION_UP:
                velocity = 0.0F;
                if(touchState == 1) {
                    performItemClickAt((int)event.getX(), (int)event.getY());
                } else if(touchState == 2) {
                    // computeCurrentVelocity(1000) yields pixels per second, read along the scroll
                    // axis.
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    if(orientation == 0) {
                        velocity = velocityTracker.getYVelocity();
                    } else {
                        velocity = velocityTracker.getXVelocity();
                    }
                }

                // Runs for every release, with velocity 0 after a tap, so content pulled past its
                // bounds still springs back.
                startFling(velocity);
                break;
            case MotionEvent.ACTION_MOVE:
                // If no child took the down event, later moves arrive here without passing
                // onInterceptTouchEvent, so the slop is checked here too.
                if(touchState == 1) {
                    exceedsTouchSlop(event);
                }

                if(touchState == 2) {
                    velocityTracker.addMovement(event);
                    if(orientation == 0) {
                        // The delta is measured from the touch-down point, not the last move,
                        // because scrollContent adds it to baseScrollOffset.
                        scrollContent((int)event.getY() - touchDownY);
                    } else {
                        scrollContent((int)event.getX() - touchDownX);
                    }
                }
                break;
            default:
                startFling(0.0F);
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(adapter == null) {
            return;
        }

        if(getChildCount() == 0) {
            // fillForward adds position lastPosition + 1, so -1 makes the first view item 0.
            lastPosition = -1;
            fillForward(scrollOffset, 0);
        } else {
            // How far each child is about to move. For example, children laid out at -30 with
            // scrollOffset now -50 and removedStartSize 0 give -20.
            int offset = scrollOffset + removedStartSize - getViewStart(getChildAt(0));
            recycleOffscreenViews(offset);
            fillAround(offset);
        }

        layoutChildren();
        invalidate();
        // Runs after layout because it reads the laid-out end of the last child.
        updateScrollBoundary();
    }

    private void handleTouchDown(MotionEvent event) {
        removeCallbacks(flingRunnable);
        touchDownX = (int)event.getX();
        touchDownY = (int)event.getY();
        int firstChildStart = getChildCount() == 0?0:getViewStart(getChildAt(0));
        // Child 0 starts at the scroll offset of the last layout plus removedStartSize, so
        // subtracting gives that offset back, capped at 0.
        baseScrollOffset = Math.min(0, firstChildStart - removedStartSize);
        scheduleLongPress();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        touchState = 1;
    }

    private void startFling(float velocity) {
        if(velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }

        removeCallbacks(longPressRunnable);
        if(flingRunnable == null) {
            flingRunnable = new Runnable() {
                public void run() {
                    if(ListView.this.flinger == null) {
                        return;
                    }

                    if(getChildCount() == 0) {
                        scrollBoundary = Integer.MIN_VALUE;
                        return;
                    }

                    // Taken from the laid-out children each tick, so the delta below makes
                    // scrollOffset equal min(0, flinger position).
                    baseScrollOffset = Math.min(0, getViewStart(getChildAt(0)) - removedStartSize);
                    flinger.advanceTo(AnimationUtils.currentAnimationTimeMillis());
                    scrollContent((int)flinger.getPosition() - baseScrollOffset);
                    if(!isFlingSettled()) {
                        // Repeats every 10 ms until settled; the boundary is then reset so the
                        // next fling works it out again.
                        postDelayed(this, 10L);
                    } else {
                        scrollBoundary = Integer.MIN_VALUE;
                    }
                }
            };
        }

        if(flinger != null) {
            // The fling starts from the current offset, so a zero velocity only applies the spring
            // back toward min or max position.
            flinger.start((float)scrollOffset, velocity, AnimationUtils.currentAnimationTimeMillis());
            post(flingRunnable);
        }

        touchState = 0;
    }

    private void scrollContent(int offset) {
        if(getChildCount() == 0) {
            return;
        }

        // Dragging toward the end while the last item is shown is clamped. For example, visible
        // size 800, paddedEnd 820 and offset -50 gives 770 < 800, so offset becomes -20 and the
        // flinger is parked at its minimum.
        if(lastPosition == adapter.getCount() - 1 && offset < 0) {
            View lastChild = getChildAt(getChildCount() - 1);
            // The children already sit at the scroll of the last layout; their end is taken back to
            // baseScrollOffset, the point offset is counted from.
            int paddedEnd = getViewEnd(lastChild) - (getViewStart(getChildAt(0)) - removedStartSize) + baseScrollOffset;
            int visibleSize = getEffectiveSize();
            if(paddedEnd + offset < visibleSize) {
                offset = Math.min(0, visibleSize - paddedEnd);
                flinger.start(flinger.getMinPosition(), 0.0F, AnimationUtils.currentAnimationTimeMillis());
            }
        }

        // Content cannot move past its start; at 0 the flinger is reset there so a fling stops.
        scrollOffset = Math.min(0, baseScrollOffset + offset);
        if(scrollOffset == 0) {
            flinger.start(0.0F, 0.0F, AnimationUtils.currentAnimationTimeMillis());
        }

        requestLayout();
    }

    private boolean isFlingSettled() {
        // Settled at the very start, or when the last item's end, margin included, meets the
        // visible end exactly.
        return scrollOffset == 0?true:lastPosition == adapter.getCount() - 1 && getViewEnd(getChildAt(getChildCount() - 1)) == getEffectiveSize();
    }

    private void updateScrollBoundary() {
        if(scrollBoundary == Integer.MIN_VALUE && lastPosition == adapter.getCount() - 1 && getChildCount() != 0) {
            int paddedEnd = getViewEnd(getChildAt(getChildCount() - 1));
            int visibleSize = getEffectiveSize();
            if(paddedEnd < visibleSize) {
                // The offset at which the last item's end meets the visible end. For example,
                // scrollOffset -200, paddedEnd 760 and visible size 800 give -160.
                scrollBoundary = scrollOffset + (visibleSize - paddedEnd);
                flinger.setMinPosition((float)scrollBoundary);
            }
        }

    }

    private void scheduleLongPress() {
        if(longPressRunnable == null) {
            longPressRunnable = new Runnable() {
                public void run() {
                    // Fires only if the finger is still down within the slop when the long-press
                    // timeout passes; it uses the touch-down point.
                    if(touchState == 1) {
                        int index = childIndexAt(touchDownX, touchDownY);
                        if(index != -1) {
                            performItemLongClickAt(index);
                        }
                    }
                }
            };
        }

        postDelayed(longPressRunnable, (long)ViewConfiguration.getLongPressTimeout());
    }

    private boolean exceedsTouchSlop(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        // A square of 10 pixels each way. For example, a down at (100,100) and a move to (105,112)
        // leaves it because y > 110, so dragging starts and the pending long press is cancelled.
        if(x >= touchDownX - 10 && x <= touchDownX + 10 && y >= touchDownY - 10 && y <= touchDownY + 10) {
            return false;
        } else {
            removeCallbacks(longPressRunnable);
            touchState = 2;
            return true;
        }
    }

    private int childIndexAt(int x, int y) {
        if(hitRect == null) {
            hitRect = new Rect();
        }

        for(int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.getHitRect(hitRect);
            // Hit rects are in this view's coordinates, as are touch points; one Rect is reused
            // for every child.
            if(hitRect.contains(x, y)) {
                return i;
            }
        }

        return -1;
    }

    private void performItemClickAt(int x, int y) {
        int index = childIndexAt(x, y);
        if(index != -1) {
            View view = getChildAt(index);
            int position = firstPosition + index;
            long id = adapter.getItemId(position);
            performItemClick(view, position, id);
        }
    }

    private void performItemLongClickAt(int index) {
        View view = getChildAt(index);
        int position = firstPosition + index;
        long id = adapter.getItemId(position);
        OnItemLongClickListener listener = getOnItemLongClickListener();
        if(listener != null) {
            listener.onItemLongClick(this, view, position, id);
        }

    }

    private void recycleOffscreenViews(int offset) {
        int currentCount = getChildCount();
        View currentView;
        if(lastPosition != adapter.getCount() - 1 && currentCount > 1) {
            // Removes leading children whose end, after the coming move, lies before 0. This runs
            // only while the last item is not shown, and at least one child always stays.
            for(currentView = getChildAt(0); currentView != null && getViewEnd(currentView) + offset < 0; currentView = currentCount > 1?getChildAt(0):null) {
                removeViewInLayout(currentView);
                --currentCount;
                scrapViews.addLast(currentView);
                ++firstPosition;
                removedStartSize += getViewSize(currentView);
            }
        }

        if(firstPosition != 0 && currentCount > 1) {
            // Removes trailing children that start past the visible end after the move, only when
            // firstPosition is not 0, again keeping at least one child.
            for(currentView = getChildAt(currentCount - 1); currentView != null && getViewStart(currentView) + offset > getEffectiveSize(); currentView = currentCount > 1?getChildAt(currentCount - 1):null) {
                removeViewInLayout(currentView);
                --currentCount;
                scrapViews.addLast(currentView);
                --lastPosition;
            }
        }

    }

    private void fillAround(int offset) {
        fillForward(getViewEnd(getChildAt(getChildCount() - 1)), offset);
        fillBackward(getViewStart(getChildAt(0)), offset);
    }

    private void fillForward(int start, int offset) {

        // Appends items until the laid-out end passes the visible size or the adapter runs out.
        while(start + offset < getEffectiveSize() && lastPosition < adapter.getCount() - 1) {
            ++lastPosition;
            View scrapView = adapter.getView(lastPosition, getCachedView(), this);
            attachScrapView(scrapView, 0);
            start += getViewSize(scrapView);
        }

    }

    private void fillBackward(int end, int offset) {
        // Prepends earlier items while the first child's start, after the move, is still inside
        // the view, taking their sizes back off removedStartSize.
        while(end + offset > 0 && firstPosition > 0) {
            --firstPosition;
            View scrapView = adapter.getView(firstPosition, getCachedView(), this);
            attachScrapView(scrapView, 1);
            int viewSize = getViewSize(scrapView);
            end -= viewSize;
            removedStartSize -= viewSize;
        }

    }

    private void attachScrapView(View view, int index) {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(lp == null) {
            lp = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // 1 adds the view at the front; anything else becomes -1, which appends at the end.
        if(index == 1) {
            index = 0;
        } else {
            index = -1;
        }

        view.setDrawingCacheEnabled(true);
        addViewInLayout(view, index, lp, true);
        // Both specs 0 mean unspecified, so each item takes its own preferred size.
        view.measure(0, 0);
    }

    private void layoutChildren() {
        // For example, with margin 4, scrollOffset -30 and removedStartSize 0, a 50 high first
        // child spans -26 to 24 vertically; end moves to 28, so the next starts at 32.
        int end = scrollOffset + removedStartSize;
        for(int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            Rect bounds = new Rect(0, 0, childWidth, childHeight);
            int xOffset = 0;
            int yOffset = 0;
            int childStart = end + itemMargin;
            if(orientation == 0) {
                if(itemGravity == 1) {
                    xOffset = (getWidth() - childWidth) / 2;
                }

                yOffset += childStart;
                end += childHeight + 2 * itemMargin;
            } else {
                if(itemGravity == 1) {
                    yOffset = (getHeight() - childHeight) / 2;
                }

                xOffset += childStart;
                end += childWidth + 2 * itemMargin;
            }

            bounds.offset(xOffset, yOffset);
            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

    }

    private View getCachedView() {
        // Null when empty makes the adapter create a new view.
        return scrapViews.size() == 0?null:scrapViews.removeFirst();
    }

    private int getEffectiveSize() {
        return orientation == 0?getHeight():getWidth();
    }

    private int getViewStart(View view) {
        // Start, end and size include the item margin on each side, matching the 2 * itemMargin
        // step in layoutChildren.
        return (orientation == 0?view.getTop():view.getLeft()) - itemMargin;
    }

    private int getViewEnd(View view) {
        return (orientation == 0?view.getBottom():view.getRight()) + itemMargin;
    }

    private int getViewSize(View view) {
        return (orientation == 0?view.getMeasuredHeight():view.getMeasuredWidth()) + 2 * itemMargin;
    }

    /**
     * A damped spring along one axis: position moves by velocity, and any excess past minPosition
     * or maxPosition adds velocity back toward the bound.
     */
    private class Fling {
        protected float velocity;
        protected float position;
        protected float maxPosition = Float.MAX_VALUE;
        protected float minPosition = -Float.MAX_VALUE;
        protected long lastTime = 0L;

        public Fling() {
        }

        public void start(float initialPosition, float initialVelocity, long timeMillis) {
            velocity = initialVelocity;
            position = initialPosition;
            lastTime = timeMillis;
        }

        public float getPosition() {
            return position;
        }

        public void setMaxPosition(float maxPosition) {
            this.maxPosition = maxPosition;
        }

        public void setMinPosition(float minPosition) {
            this.minPosition = minPosition;
        }

        public float getMinPosition() {
            return minPosition;
        }

        public void advanceTo(long timeMillis) {
            int elapsedMillis = (int)(timeMillis - lastTime);
            // Caps one step at 50 ms, so a long gap between ticks cannot cause one large jump.
            if(elapsedMillis > 50) {
                elapsedMillis = 50;
            }

            step(elapsedMillis);
            lastTime = timeMillis;
        }

        protected float getOverflow() {
            float overflow = 0.0F;
            if(position > maxPosition) {
                overflow = maxPosition - position;
            } else if(position < minPosition) {
                overflow = minPosition - position;
            }

            return overflow;
        }

        private void step(int elapsedMillis) {
            // For example, position -200, minPosition -160, velocity 0 and 10 ms: the overflow of
            // 40 gives velocity 28, position -199.72, then velocity 25.2.
            velocity += getOverflow() * 0.7F;
            position += velocity * elapsedMillis / 1000.0F;
            velocity *= 0.9F;
        }
    }
}
