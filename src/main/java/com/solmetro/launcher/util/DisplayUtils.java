/*
 * Converts dp to pixels using the context's display metrics; at xhdpi (density 2.0), 48 dp gives
 * 96 px.
 */
package com.solmetro.launcher.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for the current display.
 */
public class DisplayUtils {
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
