/*
 * Integer codes for settings and action button clicks.
 */
package com.solmetro.launcher;

public class LauncherConstants {

    public static final int SETTINGS_BUTTON_CLICKED = 100;
    public static final int ACTION_BUTTON_CLICKED = 200;
}
