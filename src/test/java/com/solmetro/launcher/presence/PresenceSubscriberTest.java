package com.solmetro.launcher.presence;

import com.solmetro.launcher.GDStateNotifier;
import com.solmetro.launcher.TestHost;
import com.solmetro.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscription rules, through PresenceCache and PresenceSubscriber against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PresenceSubscriberTest {

    private final List<PresenceInfo> updates = new ArrayList<>();

    @After
    public void restoreData() {
        // Resets the stub's presence data after each test, pass or fail, so later tests start from
        // the default.
        StubServer.setDataFile("presence.json", null);
    }

    @Test
    public void renewedBeforeExpirySubscribedAgainOn2001AndClearedOnSslError() throws Exception {
        StubServer server = TestHost.startServices();
        TestHost.authorize();
        PresenceCache.getInstance().addListener("jane.doe@example.com", updates::add);
        TestHost.idle();
        assertEquals("Reviewing the launcher", updates.get(updates.size() - 1).getStatusMessage());

        // Renewal: 10 s before the server's 180 s expiry, bringing the changed presence.
        TestHost.presenceOutOfOffice();
        // Renewal is due at 170 s (180 s expiry minus 10), so at 169 s only the first subscription
        // request has been made.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(169));
        assertEquals(1, presence(server).size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.idle();
        assertEquals(2, presence(server).size());
        // The renewal is a GET carrying sequence=1.
        assertTrue(presence(server).get(1).matches("GET /presence/subscriptions/.+\\?sequence=1"));
        assertEquals("Back on Monday", updates.get(updates.size() - 1).getStatusMessage());

        // A service that does not know the subscription answers 2001: the subscription is made again.
        StubServer restarted = StubServer.start();
        restarted.useSettings();
        GDStateNotifier.onUpdateConfig();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(170));
        TestHost.idle();
        List<String> asked = presence(restarted);
        // The GET is answered with 2001, and a POST then creates the subscription again.
        assertEquals(2, asked.size());
        assertTrue(asked.get(0).startsWith("GET /presence/subscriptions/"));
        assertEquals("POST /presence/subscriptions", asked.get(1));

        // A socket-level (SSL) error on renewal clears the presence.
        restarted.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(170));
        TestHost.idle();
        assertNull(PresenceCache.getInstance().getCurrentPresence());
        // Listeners get null rather than the last presence.
        assertNull(updates.get(updates.size() - 1));
    }

    @Test
    public void pushChannelIsOpenedAgainWhenItClosesOrFails() {
        StubServer server = TestHost.startServices();
        GDStateNotifier.onUpdateConfig(); // the servers may have changed since an earlier test
        TestHost.authorize();
        List<String> opened = new ArrayList<>();
        PresenceSubscriber subscriber = new PresenceSubscriber() {
            @Override
            public void onChannelOpen(String token) {
                opened.add(token);
                super.onChannelOpen(token);
            }
        };
        subscriber.subscribe("nobody@example.com");
        TestHost.idle();
        assertEquals(1, opened.size());

        // The channel closes and reports its token as another string of the same text.
        subscriber.onChannelClose(new String(opened.get(0)));
        TestHost.idle();
        assertEquals(2, opened.size());

        // The channel fails, and a push message renews the subscription before the retry is due.
        subscriber.onChannelError(1);
        subscriber.onChannelMessage("update");
        TestHost.idle();
        // The push message causes a renewal before the retry: one subscribe plus one renewal gives
        // two presence requests.
        assertEquals(2, presence(server).size());
        // After 10 s the retry opens the channel a third time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestHost.idle();
        assertEquals(3, opened.size());
    }

    private static List<String> presence(StubServer server) {
        return server.requests().stream().filter(r -> r.contains("/presence/")).collect(Collectors.toList());
    }
}
