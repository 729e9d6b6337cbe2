package com.solmetro.launcher.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable of a bitmap at the display's density that can draw itself clipped to the
 * circle inscribed in its bounds.
 */
public class CircularBitmapDrawable extends BitmapDrawable {
    private boolean circular;

    public CircularBitmapDrawable(Bitmap bitmap) {
        super(Resources.getSystem(), bitmap);
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
        // Asks the drawable's callback to redraw in the new shape.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!circular) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        Path circle = new Path();
        // The radius is half the shorter side: bounds of 120×80 give a circle of radius 40 at the
        // centre, cropping the wider edges.
        circle.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, Path.Direction.CW);
        // save/restore keeps the clip from reaching whatever is drawn on the canvas afterwards.
        canvas.save();
        canvas.clipPath(circle);
        super.draw(canvas);
        canvas.restore();
    }
}
