package com.solmetro.launcher.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solmetro.launcher.R;

/**
 * This class extends standard ImageView and wraps every background and image drawable in a custom drawable
 * with some custom logic inside "onStateChange" method.
 */
public class LaunchpadImageView extends ImageView {

    /**
     * Delegates to the two-argument constructor with no attributes.
     */
    public LaunchpadImageView(Context context) {
        this(context, null);
    }

    public LaunchpadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchpadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LaunchpadImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Every drawable set on this view is wrapped, so the pressed/unpressed alpha switch applies to
     * the background as well as the image; null is passed on unwrapped and clears it.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackground(Drawable background) {
        super.setBackground(background == null ? null : new StateAlphaLayerDrawable(background));
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background == null ? null : new StateAlphaLayerDrawable(background));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable == null ? null : new StateAlphaLayerDrawable(drawable));
    }

    /**
     * Custom {@link LayerDrawable} which implements switching {@link Drawable#setAlpha} for "pressed" state and for
     * all other states.
     */
    private class StateAlphaLayerDrawable extends LayerDrawable {

        /**
         * Both alphas are replaced from resources in the constructor; 255 only covers the time
         * before that.
         */
        private int disabledAlpha = 255;
        private int enabledAlpha = 255;

        public StateAlphaLayerDrawable(Drawable drawable) {
            // The given drawable is the single layer; the alpha set below reaches it through the
            // layer.
            super(new Drawable[] {drawable});
            Resources resources = getResources();
            disabledAlpha = resources.getInteger(R.integer.nav_bar_icon_disable_alpha);
            enabledAlpha = resources.getInteger(R.integer.nav_bar_icon_enabled_alpha);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean pressed = false;
            // The flag is true only when the state set holds state_pressed. Focus alone does not
            // count.
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            // Mutating first keeps the alpha change from reaching other drawables that share this
            // drawable's constant state.
            mutate();
            if (pressed) {
                setColorFilter(null);
                setAlpha(enabledAlpha);
            } else {
                setColorFilter(null);
                setAlpha(disabledAlpha);
            }
            invalidateSelf();

            // Passes the state on to the wrapped layer after alpha has been chosen.
            return super.onStateChange(states);
        }

        /**
         * Returning true makes the view push its state changes here; otherwise onStateChange would
         * not be called.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
