/*
 * Immutable integer point; offset and clamp return new instances and never change the receiver,
 * and equality compares both coordinates.
 */
package com.solmetro.launcher.geometry;

/**
 * Immutable coordinates.
 */
public class Point {

    private final int x;
    private final int y;

    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Point) {
            final Point other = (Point) obj;
            return other.x == x && other.y == y;
        }

        return false;
    }

    @Override
    public String toString() {
        return "X = " + x + ", Y = " + y;
    }

    public Point offset(final int dx, final int dy) {
        return new Point(x + dx, y + dy);
    }

    /**
     * Limits x to [left, right] and y to [top, bottom]; e.g. (15, -3) clamped to 0, 0, 10, 10
     * gives (10, 0). If left exceeds right, right wins because min is applied last.
     */
    public Point clamp(final int left, final int top, final int right, final int bottom) {
        int cx = Math.min(Math.max(left, x), right);
        int cy = Math.min(Math.max(top, y), bottom);
        return new Point(cx, cy);
    }
}
