package com.solmetro.launcher.directory;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.solmetro.launcher.util.CircularBitmapDrawable;

public class IconEntry {

    private Drawable icon;

    private String label;

    public IconEntry(Drawable icon, String label) {

        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only bitmaps held by a CircularBitmapDrawable are recycled; other drawables are left alone.
     * The drawable stays set, so callers must not draw it afterwards.
     */
    public void recycleBitmap() {
        if (icon instanceof CircularBitmapDrawable) {
            Bitmap bitmap = ((CircularBitmapDrawable) icon).getBitmap();
            // The null and isRecycled checks make a second call harmless.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
