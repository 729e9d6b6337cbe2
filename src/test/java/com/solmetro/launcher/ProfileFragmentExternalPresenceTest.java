/*
 * Checks that presence pushed through setExternalPresence, not the presence service, drives the
 * launch pad's profile row. The pad is loaded first and the presence is pushed afterwards. Each
 * step is followed by an idle so background work and main-looper updates finish before the views
 * are read.
 */
package com.solmetro.launcher;

import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentExternalPresenceTest {

    @Test
    public void providedPresenceDrivesTheProfileRowInsteadOfTheService() {
        StubServer server = TestHost.startServices();
        LauncherButton.initForApplication(RuntimeEnvironment.getApplication(), Collections.<Class>emptyList(),
                LauncherButton.ActivitiesTargetingMethod.Exclusive, true);
        TestHost.authorize();
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        TestHost.idle();

        // The test expects the last text argument, not the one before it, in the personal message
        // view.
        HostingApp.getInstance().setExternalPresence("jane.doe@example.com", "sip:jane.doe@example.com", 6000,
                "out-of-office", "At my desk", "Away until Friday");
        TestHost.idle();

        ImageView icon = pad.findViewById(R.id.presenceIcon);
        assertEquals(R.drawable.presence_status_busy, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Away until Friday", ((TextView) pad.findViewById(R.id.personalMessage)).getText().toString());
        assertFalse(server.requests().toString().contains("/presence/"));
    }
}
