package com.solmetro.launcher.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

/**
 * Screen helpers for the launchpad layout and the icon densities.
 * Layout rules: a tablet has a smallest width of 600 dp or more; landscape puts the launchpad
 * tabs in a side bar; phones carry the navigation (tab) bar where tablets show the profile panel;
 * quick actions show icons only on a phone in landscape.
 */
public class ScreenUtils {

    /**
     * Screen densities in ascending order, then UNKNOWN; the order is the distance the
     * customization uses to pick the nearest density.
     */
    public enum IconDensity {
        LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI, UNKNOWN;

        /**
         * By enum name, in any case; anything else gives UNKNOWN.
         */
        public static IconDensity fromName(String name) {
            if (name == null) return UNKNOWN;
            try {
                // Locale.US keeps the case mapping independent of the device locale; in Turkish,
                // "xhdpi" would upper-case with a dotted İ and match nothing.
                return valueOf(name.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    public static boolean isTablet(Context context) {
        // 600 dp is the tablet cut-off; a device whose smallest width is 411 dp is a phone in
        // either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSidebarLayout(Context context) {
        // Orientation alone decides, on tablets too.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasNavigationBar(Context context) {
        return !isTablet(context);
    }

    public static boolean isIconOnly(Context context) {
        return !isTablet(context) && isSidebarLayout(context);
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The density bucket of the screen, as Android picks drawable folders.
     */
    public static IconDensity getIconDensity(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bucket takes densities up to its own value: 400 dpi is above xhdpi (320) and at
        // most xxhdpi (480), so XXHDPI; anything above 480 is XXXHDPI.
        if (dpi <= DisplayMetrics.DENSITY_LOW) return IconDensity.LDPI;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return IconDensity.MDPI;
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return IconDensity.HDPI;
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return IconDensity.XHDPI;
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return IconDensity.XXHDPI;
        return IconDensity.XXXHDPI;
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * The density named as a word of an icon name, e.g. "launcher_icon_xhdpi.png" gives XHDPI;
     * UNKNOWN when no word names one.
     */
    public static IconDensity forName(String iconName) {
        if (iconName == null) return IconDensity.UNKNOWN;
        // Splits on non-alphanumerics: "launcher_icon_xhdpi.png" gives launcher, icon, xhdpi, png.
        // The first word naming a density wins.
        for (String word : iconName.split("[^A-Za-z0-9]+")) {
            IconDensity density = IconDensity.fromName(word);
            if (density != IconDensity.UNKNOWN) return density;
        }
        return IconDensity.UNKNOWN;
    }
}
