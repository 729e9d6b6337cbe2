/*
 * Abstracts how a container view is created, along with layout params for its ordinary and its
 * dependent children.
 */
package com.solmetro.launcher.layout;

import android.content.Context;
import android.view.ViewGroup;

public interface LayoutFactory {
    ViewGroup.LayoutParams createLayoutParams(int width, int height);
    ViewGroup.LayoutParams createDependentLayoutParams(int width, int height);
    ViewGroup createContainer(Context context);
}
