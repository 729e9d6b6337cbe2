/*
 * Checks under Robolectric that a LaunchpadImageView drops both its image and its background when
 * each is set to null after holding a drawable.
 */
package com.solmetro.launcher.view;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchpadImageViewTest {

    @Test
    public void nullClearsImageAndBackground() {
        LaunchpadImageView view = new LaunchpadImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable());
        view.setBackground(new ColorDrawable());
        // The non-null checks first prove that both setters took effect, so the null checks below
        // test clearing and not an image that was never set.
        assertNotNull(view.getDrawable());
        assertNotNull(view.getBackground());

        view.setImageDrawable(null);
        view.setBackground(null);
        assertNull(view.getDrawable());
        assertNull(view.getBackground());
    }
}
