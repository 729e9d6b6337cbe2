/*
 * Builds containers and RelativeLayout params. Dependent children get the same params as ordinary
 * ones, so nothing here reacts to snackbars.
 */
package com.solmetro.launcher.layout;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RelativeLayoutFactory implements LayoutFactory {
    @Override
    public ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    @Override
    public ViewGroup createContainer(Context context) {
        // Delegates to the LayoutFactory class in the view package, not to the interface of the
        // same name in this package.
        return com.solmetro.launcher.view.LayoutFactory.createLayout(context);
    }

    @Override
    public ViewGroup.LayoutParams createDependentLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }
}
