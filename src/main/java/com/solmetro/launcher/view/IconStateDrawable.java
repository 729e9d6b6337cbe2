/*
 * Wraps one drawable in a state list whose image never changes and varies only its alpha. Each
 * state change sets pressedAlpha when the pressed state is present and restAlpha otherwise. While
 * forceRestAlpha is set, it uses restAlpha whatever the state.
 */
package com.solmetro.launcher.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * This class extends standard {@link StateListDrawable} and switches alpha between the pressed state and
 * all other states. It can be forced to always use the rest alpha.
 */
public class IconStateDrawable extends StateListDrawable {

    private int pressedAlpha;
    private int restAlpha;
    private boolean forceRestAlpha;

    public IconStateDrawable(Drawable drawable, int pressedAlpha, int restAlpha, boolean forceRestAlpha) {

        this.pressedAlpha = pressedAlpha;
        this.restAlpha = restAlpha;
        this.forceRestAlpha = forceRestAlpha;
        // A state list uses the first set that matches, so the pressed entry must come before the
        // empty set, which matches any state.
        addState(new int[] {android.R.attr.state_pressed}, drawable);
        addState(new int[] {}, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {

        if (forceRestAlpha) {
            setAlpha(restAlpha);
            return super.onStateChange(states);
        }

        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }

        setAlpha(pressed ? pressedAlpha : restAlpha);
        return super.onStateChange(states);
    }

    void applyRestAlpha() {
        setAlpha(restAlpha);
    }

    @Override
    public boolean isStateful() {
        // Reports stateful even though both entries hold the same drawable, so state changes keep
        // reaching onStateChange.
        return true;
    }

    public void setForceRestAlpha(boolean forceRestAlpha) {
        this.forceRestAlpha = forceRestAlpha;
    }
}
