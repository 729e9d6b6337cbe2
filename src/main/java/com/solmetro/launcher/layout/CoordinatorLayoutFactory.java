/*
 * Builds a CoordinatorLayout container whose dependent children, which must be ImageButtons, move
 * upward when a Snackbar slides in. createDependentLayoutParams attaches the behavior:
 * layoutDependsOn ties the child to any SnackbarLayout, and onDependentViewChanged shifts the
 * child.
 */
package com.solmetro.launcher.layout;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class CoordinatorLayoutFactory implements LayoutFactory {
    @Override
    public ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new CoordinatorLayout.LayoutParams(width, height);
    }

    @Override
    public ViewGroup createContainer(Context context) {
        return new CoordinatorLayout(context);
    }

    @Override
    public ViewGroup.LayoutParams createDependentLayoutParams(int width, int height) {
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.NO_GRAVITY;
        // Each call creates its own behavior instance, so no two children share one.
        layoutParams.setBehavior(createSnackbarBehavior());
        return layoutParams;
    }

    private CoordinatorLayout.Behavior createSnackbarBehavior() {
        return new CoordinatorLayout.Behavior<ImageButton>() {
            public boolean isSnackbarView(CoordinatorLayout parent, ImageButton child, View dependency) {
                return dependency instanceof Snackbar.SnackbarLayout;
            }

            public boolean offsetBySnackbar(CoordinatorLayout parent, ImageButton child, View dependency) {
                // How far the snackbar reaches above the button's bottom edge
                int offset = dependency.getHeight() - (parent.getHeight() - child.getBottom());
                // This runs only when the snackbar overlaps the button. Example: a snackbar 120
                // high and a button bottom 60 above the parent's bottom give an offset of 60, and
                // with a snackbar translationY of 0 the button moves to -60.
                if (offset > 0) {
                    // Clamping with min at 0 stops the button from going below its laid-out
                    // position when the snackbar's translationY turns positive as it slides away.
                    child.setTranslationY(Math.min(0.0f, dependency.getTranslationY() - offset));
                }
                // Returning true tells the CoordinatorLayout that the child may have moved, even
                // when the offset is not positive.
                return true;
            }

            @Override
            public boolean onDependentViewChanged(CoordinatorLayout parent, ImageButton child, View dependency) {
                return offsetBySnackbar(parent, child, dependency);
            }

            @Override
            public boolean layoutDependsOn(CoordinatorLayout parent, ImageButton child, View dependency) {
                return isSnackbarView(parent, child, dependency);
            }
        };
    }
}
