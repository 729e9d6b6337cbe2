/*
 * Immutable float point with equality by exact coordinate values.
 */
package com.solmetro.launcher.geometry;

public class PointF {

    private final float x;
    private final float y;

    public PointF(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof PointF) {
            final PointF other = (PointF) obj;
            // Uses == on floats, so a NaN coordinate never equals anything and 0.0f equals -0.0f.
            return other.x == x && other.y == y;
        }

        return false;
    }
}
