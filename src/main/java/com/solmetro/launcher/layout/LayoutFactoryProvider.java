/*
 * Picks a CoordinatorLayoutFactory when the host is an AppCompatActivity and a
 * RelativeLayoutFactory for any other activity; each call returns a new factory.
 */
package com.solmetro.launcher.layout;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

public class LayoutFactoryProvider {
    public static LayoutFactory createFactory(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            return new CoordinatorLayoutFactory();
        } else {
            return new RelativeLayoutFactory();
        }
    }
}
