/*
 * Static helpers that each return a new Bitmap: one drawn through CircularBitmapDrawable, a
 * half-opacity copy of a bitmap, or one decoded from Base64 text.
 */
package com.solmetro.launcher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

public class BitmapUtils {
    /**
     * Draws the bitmap through CircularBitmapDrawable onto a new ARGB_8888 bitmap whose size is
     * that drawable's intrinsic size.
     */
    public static Bitmap renderDrawable(Bitmap source) {
        CircularBitmapDrawable drawable = new CircularBitmapDrawable(source);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap makeHalfTransparent(Bitmap overlay) {
        Bitmap res = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(res);
        Paint paint = new Paint();
        // Alpha 128 of 255 draws the source at about 50% opacity onto a transparent ARGB_8888
        // bitmap of the same size.
        paint.setAlpha(128);
        canvas.drawBitmap(overlay, 0, 0, paint);
        return res;
    }

    public static Bitmap decodeBase64(String base64Img) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] imageAsBytes = Base64.decode(base64Img, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image format it can decode.
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }
}
