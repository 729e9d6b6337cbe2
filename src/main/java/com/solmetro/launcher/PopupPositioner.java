package com.solmetro.launcher;

import android.support.annotation.NonNull;

import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.geometry.Point;
import com.solmetro.launcher.geometry.PointF;
import com.solmetro.launcher.geometry.Size;

/**
 * Manages positioning of Launcher Button.
 */
public class PopupPositioner {

    /**
     * Sentinel relative position meaning the button has never been placed; isUnpositioned compares
     * against it with equals.
     */
    public static final PointF noPosition = new PointF(-1.0F, -1.0F);
    public static final PopupPositionListener noOpCallback = new PopupPositionListener() {
        @Override
        public void onPositionChanged(Point origin, boolean isValidPosition) {

        }
    };

    private final int extraSpace;
    private final int border;
    private final int verticalOffset;
    private PointF relativePosition;
    private Point bounds;
    private Size anchor;
    private Size offset;
    private Size target;
    private final PopupPositionListener callback;

    /**
     * Get builder to construct PopupPositioner instances
     *
     * @return builder instance
     */
    public static PopupPositionerBuilder builder() {
        return new PopupPositionerBuilder();
    }

    private PopupPositioner(PointF position, int extraSpace, int border, int verticalOffset, PopupPositionListener callback) {
        relativePosition = position;
        anchor = LauncherConfigStore.getContainerSize();
        offset = LauncherConfigStore.getContainerOffsetSize();
        this.border = border;
        this.callback = callback;
        this.verticalOffset = verticalOffset;
        this.extraSpace = extraSpace;
    }

    /**
     * Calculates position based on given anchor and target
     *
     * @param anchor Anchor, to which this View should be position
     */
    public void show(Size anchor, Size offset) {
        // The anchor is shrunk by two borders plus extra space before validation, so a container
        // narrower than that yields an invalid size and resets the positioner.
        final Size shrunkAnchor = shrinkAnchor(anchor);
        if (shrunkAnchor.isValid()) {
            target = shrunkAnchor;
            this.offset = offset;
            // Passes the raw anchor, not the shrunk one; the shrunk size is kept only in target
            // and used for clamping and relative math.
            applyAnchor(anchor);
        } else {
            reset();
        }
    }

    private void applyAnchor(Size anchor) {
        this.anchor = anchor;
        // Reloads the stored relative position on every show, so a placement saved earlier is
        // reapplied to the new container size.
        this.relativePosition = LauncherConfigStore.getLauncherPosition();
        // A never-placed button starts at the anchor's bottom-right corner raised by
        // verticalOffset; otherwise the stored fraction is scaled to the new target.
        applyBounds(isUnpositioned() ? computeAboveLocation() : computeRelativeLocation());
    }

    public Size getAnchorSize() {
        return new Size(anchor.getWidth() + offset.getWidth(), anchor.getHeight() + offset.getHeight());
    }

    /**
     * Updates {@code View} layout parameters with given {@code origin}
     *
     * @param origin top-left corner of current view location
     */
    public void updateBounds(Point origin) {
        // Drag updates are ignored until a first show has produced a position, because target and
        // offset may not be set yet.
        if (isPositioned()) {
            applyBounds(origin);
        }
    }


    /**
     * {@code true} if launcher button has not been positioned yet
     *
     * @return status of Launcher Button position
     */
    public boolean isUnpositioned() {
        return relativePosition.equals(noPosition);
    }

    public boolean isPositioned() {
        return !isUnpositioned();
    }

    /**
     * Shrinks anchor to leave space between target bounds and anchor bounds.
     * Allows to have some background around actual icons.
     *
     * @param src Anchor size as provided by client.
     * @return Anchor size reduced by border and extra space.
     */
    private Size shrinkAnchor(Size src) {
        // For example extraSpace 10 and border 4 shrink each dimension by 18 pixels.
        int inset = this.extraSpace + this.border * 2;
        return src.offset(-inset, -inset);
    }

    private void applyBounds(Point origin) {
        layoutAt(toTargetRect(origin));
    }

    private Point toTargetRect(Point origin) {
        // Keeps the origin inside the rectangle from offset to offset plus target, so the fraction
        // computed later stays within 0 to 1.
        return origin.clamp(offset.getWidth(), offset.getHeight(),
                target.getWidth() + offset.getWidth(),
                target.getHeight() + offset.getHeight());
    }

    private void layoutAt(Point origin) {
        // The relative position is stored before the border is added, so bounds and
        // relativePosition differ by exactly one border.
        relativePosition = toRelativePosition(origin);
        bounds = origin.offset(border, border);
        saveState();
        notifyCallback();
    }

    private Point computeRelativeLocation() {
        // For example fraction 0.5 of a 400-wide target with offset 20 gives x = 220.
        int x = Math.round(relativePosition.getX() * target.getWidth()) + offset.getWidth();
        int y = Math.round(relativePosition.getY() * target.getHeight()) + offset.getHeight();
        return new Point(x, y);
    }

    private Point computeAboveLocation() {
        return new Point(anchor.getWidth(), anchor.getHeight() - verticalOffset);
    }

    private void reset() {
        // Zero sizes make any later toRelativePosition divide by zero, so applyBounds must not run
        // until show succeeds again.
        anchor = target = Size.ZERO;
        relativePosition = noPosition;
        notifyCallback();
    }

    private void saveState() {
        LauncherConfigStore.setLauncherPosition(relativePosition);
        LauncherConfigStore.setContainerSize(anchor);
        LauncherConfigStore.setContainerOffsetSize(offset);
    }

    private PointF toRelativePosition(Point origin) {
        final int dx = origin.getX() - offset.getWidth();
        final int dy = origin.getY() - offset.getHeight();
        // Float division; a zero target width or height gives infinity or NaN instead of an
        // exception.
        return new PointF((float) dx / target.getWidth(), (float) dy / target.getHeight());
    }

    private void notifyCallback() {
        // After a reset bounds keeps its last value, so listeners must check isValidPosition
        // before using origin.
        callback.onPositionChanged(bounds, isPositioned());
    }

    public interface PopupPositionListener {
        void onPositionChanged(Point origin, boolean isValidPosition);
    }

    /**
     * Instance builder
     */
    public static final class PopupPositionerBuilder {
        private PopupPositionListener callback = noOpCallback;
        private PointF relativePosition = noPosition;
        private int border;
        private int extraSpace;
        /**
         * Default lift, in pixels, of the first placement above the anchor corner; the builder has
         * no setter for it.
         */
        private int verticalOffset = 120;

        private PopupPositionerBuilder() {
            // capsulate builder instantiation
        }

        /**
         * Sets border value
         *
         * @param border border in pixels.
         * @return builder instance
         */
        public PopupPositionerBuilder setBorder(int border) {
            this.border = border;
            return this;
        }

        public PopupPositionerBuilder setExtraSpace(int extraSpace) {
            this.extraSpace = extraSpace;
            return this;
        }

        /**
         * Sets callback instance
         *
         * @param callback instance
         * @return PopupPositionerBuilder instance;
         */
        public PopupPositionerBuilder setCallback(@NonNull PopupPositionListener callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Builds PopupPositioner instance
         *
         * @return constructed instance
         */
        public PopupPositioner build() {
            return new PopupPositioner(relativePosition, extraSpace, border, verticalOffset, callback);
        }
    }
}
