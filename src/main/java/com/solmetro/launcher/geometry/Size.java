/*
 * Immutable width and height pair; offset returns a new Size and isValid reports whether both
 * dimensions are non-negative.
 */
package com.solmetro.launcher.geometry;

/**
 * Immutable dimensions.
 */
public class Size {

    public static final Size ZERO = new Size(0, 0);

    private final int width;
    private final int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Deltas may be negative, so the result can fail isValid; e.g. (5, 5) offset by (-6, 0) gives
     * width -1.
     */
    public Size offset(final int deltaWidth, final int deltaHeight) {
        return new Size(width + deltaWidth, height + deltaHeight);
    }

    public boolean isValid() {
        return height >= 0 && width >= 0;
    }

    @Override
    public String toString() {
        return "Width = " + width + ", Height = " + height;
    }
}
