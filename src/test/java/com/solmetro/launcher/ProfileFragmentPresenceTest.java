/*
 * Checks that, with no external presence set, the launch pad's profile row shows the icon and
 * personal message that the presence service returns for the authorized user.
 */
package com.solmetro.launcher;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentPresenceTest {

    @Test
    public void profileRowShowsPresenceIconAndPersonalMessageFromTheService() {
        TestHost.startServices();
        TestHost.authorize();
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        // Idling lets the background presence request finish and its result reach the views before
        // they are read.
        TestHost.idle();

        ImageView icon = pad.findViewById(R.id.presenceIcon);
        TextView message = pad.findViewById(R.id.personalMessage);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.presence_status_online, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Reviewing the launcher", message.getText().toString());
    }
}
