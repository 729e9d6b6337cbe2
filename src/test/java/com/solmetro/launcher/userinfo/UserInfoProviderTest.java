/*
 * Tests that the host's user info listeners first get an empty result and then the user's profile
 * and presence. It also checks that presence keeps updating after the launch pad activity has been
 * opened and paused. Each listener appends a short string to its list: the name with "+photo" when
 * a photo arrived, and the message with "+online" when the icon is the online one. After the
 * presence data is switched to out-of-office and 170 seconds pass, the last presence entry should
 * carry the new message.
 */
package com.solmetro.launcher.userinfo;

import android.graphics.drawable.Drawable;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.R;
import com.solmetro.launcher.TestHost;
import com.solmetro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoProviderTest {

    /**
     * Listener calls in arrival order, so the assertions can require "empty" before the data.
     */
    private final List<String> profiles = new ArrayList<>();
    private final List<String> presences = new ArrayList<>();

    @Test
    public void hostListenersGetEmptyResultsThenTheUsersProfileAndPresence() throws Exception {
        TestHost.startServices();
        TestHost.authorize();
        HostingApp.UserInfoExposer exposer = HostingApp.getInstance().getUserInfoExposer();
        exposer.setUserProfileListener(new HostingApp.UserInfoExposer.UserProfileListener() {
            public void onUserProfileReceived(String userName, Drawable photo) {
                profiles.add(userName + (photo != null ? " +photo" : ""));
            }

            public void onUserProfileEmpty() {
                profiles.add("empty");
            }
        });
        exposer.setUserPresenceListener(new HostingApp.UserInfoExposer.UserPresenceListener() {
            public void onUserPresenceReceived(String message, int icon) {
                presences.add(message + (icon == R.drawable.presence_status_online ? " +online" : ""));
            }

            public void onUserPresenceEmpty() {
                presences.add("empty");
            }
        });

        exposer.requestUserProfile("jane.doe@example.com");
        exposer.requestUserPresence("jane.doe@example.com");
        TestHost.idle();

        assertEquals(Arrays.asList("empty", "Jane Doe +photo"), profiles);
        assertEquals(Arrays.asList("empty", "Reviewing the launcher +online"), presences);

        // The launch pad opens and closes; the host's presence is still renewed and updated.
        Robolectric.buildActivity(LaunchPadActivity.class).setup().pause();
        TestHost.idle();
        TestHost.presenceOutOfOffice();
        // Advances the main looper 170 seconds, the span the subscriber tests use to reach a
        // renewal before the 180-second expiry.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(170));
        TestHost.idle();
        // Resets the presence data file, as PresenceSubscriberTest does after each test, before
        // the assertion.
        StubServer.setDataFile("presence.json", null);
        assertEquals("Back on Monday +online", presences.get(presences.size() - 1));
    }
}
