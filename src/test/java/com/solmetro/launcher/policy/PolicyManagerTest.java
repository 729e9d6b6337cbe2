/*
 * Tests how PolicyManager applies policies and markers from the JSON store and from the host. A
 * single stub server is kept in a static field and reused, while each test authorizes again. The
 * tests cover four things: server policies and markers being applied and cached, with the
 * resulting pad items and quick action; host section policies being cached, uploaded and used to
 * show or hide a section; the restricted-section rule of isPolicyEnabled; and a PoliciesSerializer
 * round trip.
 */
package com.solmetro.launcher.policy;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.apps.AppDescriptor;
import com.solmetro.launcher.apps.LaunchpadManager;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.cache.LauncherConfigStore.SectionPolicy;
import com.solmetro.launcher.json.PoliciesSerializer;
import com.solmetro.launcher.models.Policies;
import com.solmetro.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The tests share one server and the process-wide policy state; each leaves the host's sections as it found them. */
@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {

    /**
     * Static so one server serves every test method; setUp starts it only when it is still null.
     */
    private static StubServer server;

    @Before
    public void setUp() {
        if (server == null) server = TestHost.startServices();
        TestHost.authorize();
    }

    @Test
    public void serverPoliciesAndMarkersAreAppliedAndCached() {
        LaunchpadManager pad = LaunchpadManager.getInstance();
        // The "welcome" marker comes from the server's launcher entry, so once it is non-null the
        // fetched data has been applied.
        TestHost.idleUntil(() -> PolicyManager.getInstance().getMarker("welcome") != null);

        assertTrue(server.requests().contains("GET /jsonstore/launcher"));
        // The EXTERNAL section holds the policies cached from the server.
        assertEquals(Boolean.TRUE, LauncherConfigStore.getCachingPolicies(SectionPolicy.EXTERNAL).get("com.solmetro.gcs.compose"));
        assertEquals("shown", PolicyManager.getInstance().getMarker("welcome"));
        assertEquals("shown", LauncherConfigStore.getMarkerServiceCache().get("welcome"));
        List<String> labels = labels(pad);
        assertTrue(labels.contains("Inbox") && labels.contains("Calendar"));
        // Reports stays hidden until a host policy enables it.
        assertFalse(labels.contains("Reports"));
        // The adapter holds the quick actions: exactly one, Compose, whose icon has been loaded.
        assertEquals(1, pad.getAdapter().getCount());
        LauncherItem quickAction = (LauncherItem) pad.getAdapter().getItem(0);
        assertEquals("Compose", quickAction.getLabel());
        assertNotNull(quickAction.getIcon());
    }

    @Test
    public void hostSectionPoliciesAreCachedUploadedAndFilterTheSections() throws Exception {
        LaunchpadManager pad = LaunchpadManager.getInstance();
        TestHost.idle();
        assertFalse(labels(pad).contains("Reports"));

        // Cleared so the wait below sees only the upload caused by the new host policy.
        server.requests().clear();
        HostingApp.getInstance().setSectionPolicy(Collections.singletonMap("com.solmetro.launcher.reports", true));
        TestHost.idleUntil(() -> server.requests().contains("PUT /jsonstore/launcher"));
        assertTrue(labels(pad).contains("Reports"));
        assertEquals(Boolean.TRUE, LauncherConfigStore.getCachingPolicies(SectionPolicy.INTERNAL).get("com.solmetro.launcher.reports"));
        assertTrue(TestHost.call(server, "GET", "/jsonstore/launcher", null)
                .contains("{\"id\":\"com.solmetro.launcher\",\"com.solmetro.launcher.action.reports\":1}"));

        HostingApp.getInstance().setSectionPolicy(Collections.singletonMap("com.solmetro.launcher.reports", false));
        TestHost.idle();
        // Turning the policy back to false hides Reports again after one idle.
        assertFalse(labels(pad).contains("Reports"));
    }

    // Rule: a restricted section is enabled only by a true "package.action" policy, from the host or the server.
    @Test
    public void restrictedSectionIsHiddenUntilItsPolicyIsTrue() {
        PolicyManager policies = PolicyManager.getInstance();
        policies.refreshPolicies();
        // refreshPolicies fetches again, and the test waits for the welcome marker so the server
        // policies are in place before isPolicyEnabled is asked.
        TestHost.idleUntil(() -> policies.getMarker("welcome") != null);

        // The last argument false means not restricted, so the app is enabled without any policy.
        assertTrue(policies.isPolicyEnabled(new AppDescriptor("Calendar", null, "com.solmetro.gcs", "calendar", 1, false)));
        assertFalse(policies.isPolicyEnabled(new AppDescriptor("Calendar", null, "com.solmetro.gcs", "calendar", 1, true)));
        // Restricted, but enabled because the server entry carries a true compose policy.
        assertTrue(policies.isPolicyEnabled(new AppDescriptor("Compose", null, "com.solmetro.gcs", "compose", 1, true)));
        AppDescriptor archive = new AppDescriptor("Archive", null, "com.solmetro.launcher", "archive", 1, true);
        assertFalse(policies.isPolicyEnabled(archive));
        HostingApp.getInstance().setSectionPolicy(Collections.singletonMap("com.solmetro.launcher.archive", true));
        // The host policy takes effect at once, with no idle in between.
        assertTrue(policies.isPolicyEnabled(archive));
    }

    // What the launcher reads from the store (several entries, or one entry of policies) is written back in a form that reads the same.
    @Test
    public void policiesReadFromTheStoreAreWrittenBackAsRead() throws Exception {
        PoliciesSerializer serializer = new PoliciesSerializer();
        // Two inputs: the server's full launcher entry, and a body with a single policies entry.
        for (String body : Arrays.asList(TestHost.call(server, "GET", "/jsonstore/launcher", null),
                "{\"id\":\"com.solmetro.gcs\",\"com.solmetro.gcs.action.compose\":1}")) {
            Policies read = serializer.fromJson(body);
            Policies again = serializer.fromJson(serializer.toJson(read));
            // The parsed results are compared, not the JSON text, so key order and formatting may
            // differ between the two.
            assertEquals(read.getPolicies(), again.getPolicies());
            assertEquals(read.getMarkers(), again.getMarkers());
        }
    }

    private static List<String> labels(LaunchpadManager pad) {
        List<String> labels = new ArrayList<>();
        for (LauncherItem item : pad.getCache().getItems()) labels.add(item.getLabel());
        return labels;
    }
}
