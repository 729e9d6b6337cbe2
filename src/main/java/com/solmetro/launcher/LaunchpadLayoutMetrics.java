/*
 * Works out how many app icon columns fit in the launch pad grid. The usable content width is the
 * display width minus paddings, margins and any side panels. Which panels count depends on whether
 * the layout is sidebar or compact and whether a navigation bar is shown. That width is then
 * divided by the cell width. Nothing is cached: every call reads the resource dimensions and the
 * display metrics again.
 */
package com.solmetro.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.solmetro.launcher.util.ScreenUtils;

/**
 * Launch pad layout metrics
 */
public class LaunchpadLayoutMetrics {

    public static int getColumnCount(Context context) {
        int viewWidth = getContentWidth(context);
        int itemWidth = getCellWidth(context);

        // The cell width includes one trailing spacing per item, so one spacing is added back to
        // let the last column fit without its gap. Example: content 1000, item 200, spacing 20
        // gives cell 220 and (1000 + 20) / 220 = 4.64, so 4 columns; content 1280 gives 1300 / 220
        // = 5.91, which rounds up to 6.
        int colCount = roundWithThreshold((float) (viewWidth + context.getResources().getDimensionPixelSize(R.dimen.launchpad_apps_grid_item_horizontal_spacing)) / itemWidth, 0.9f);
        // Keeps at least one column when the content is narrower than a cell or the width comes
        // out negative.
        return Math.max(colCount, 1);
    }

    public static int getCellWidth(Context context) {
        Resources resources = context.getResources();
        // One item plus one horizontal spacing, in pixels.
        return resources.getDimensionPixelSize(R.dimen.launchpad_apps_grid_item_width) + resources.getDimensionPixelSize(R.dimen.launchpad_apps_grid_item_horizontal_spacing);
    }

    /**
     * Picks one of four width formulas: sidebar with navigation bar, sidebar without, compact with
     * navigation bar, compact without.
     */
    private static int getContentWidth(Context context) {
        if (ScreenUtils.isSidebarLayout(context)) {
            return getSidebarContentWidth(context);
        }
        return getCompactContentWidth(context);
    }

    private static int getSidebarContentWidth(Context context) {
        if (ScreenUtils.hasNavigationBar(context)) {
            return getNavigationContentWidth(context);
        }
        return getPlainContentWidth(context);
    }

    private static int getCompactContentWidth(Context context) {
        if (ScreenUtils.hasNavigationBar(context)) {
            return getCompactNavigationContentWidth(context);
        }
        return getProfileContentWidth(context);
    }

    /**
     * Only paddings and container margins are subtracted; no side panel is reserved.
     */
    private static int getPlainContentWidth(Context context) {
        Resources resources = context.getResources();

        final int leftSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin);
        final int rightSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right);
        return getScreenWidth(context) - leftSide - rightSide;
    }

    /**
     * Reserves the profile panel and separator on the left and the action bar on the right.
     */
    private static int getProfileContentWidth(Context context) {
        Resources resources = context.getResources();

        final int leftSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_profile_layout_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_vertical_separator_line_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin);
        final int rightSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_action_bar_layout_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right);
        return getScreenWidth(context) - leftSide - rightSide;
    }

    /**
     * Reserves the navigation bar and separator on the left; the right side has no action bar.
     */
    private static int getNavigationContentWidth(Context context) {
        Resources resources = context.getResources();

        final int leftSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_navigation_bar_layout_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_vertical_separator_line_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin);
        final int rightSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right);
        return getScreenWidth(context) - leftSide - rightSide;
    }

    /**
     * Same left side as the navigation layout, plus the action bar reserved on the right.
     */
    private static int getCompactNavigationContentWidth(Context context) {
        Resources resources = context.getResources();

        final int leftSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_navigation_bar_layout_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_vertical_separator_line_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin);
        final int rightSide =
                resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_action_bar_layout_width)
                        + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right);
        return getScreenWidth(context) - leftSide - rightSide;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        // A fresh DisplayMetrics is filled from the default display on each call.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    private static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * Truncates toward zero and adds one only when the fractional part reaches the threshold.
     * Example: 4.95 becomes 5, while 4.89 stays 4. For negative values the remainder is negative,
     * so they are never rounded up.
     */
    private static int roundWithThreshold(float value, float threshold) {
        int result = (int) value;
        float fraction = value % 1;
        if (fraction >= threshold) {
            result++;
        }
        return result;
    }
}
