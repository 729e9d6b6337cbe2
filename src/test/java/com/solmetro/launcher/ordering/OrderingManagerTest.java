/*
 * Tests the ordering of the launch pad grid in three ways: a full OrderingManager round trip
 * against the stub server, a serializer round trip of a group, and OrderingRepository with no list
 * yet. The round trip reverses the default order and checks the grid and the locally saved list.
 * It then leaves edit mode to upload the ordering and its sync marker, and applies an ordering
 * written to the server as if by another device. Finally it restores the default and expects the
 * server entries to be gone. Server requests are matched as "METHOD path" strings.
 */
package com.solmetro.launcher.ordering;

import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.apps.LaunchpadManager;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.json.OrderingInfoSerializer;
import com.solmetro.launcher.models.OrderingInfo;
import com.solmetro.launcher.models.OrderingItem;
import com.solmetro.launcher.personalization.OrderingRepository;
import com.solmetro.launcher.policy.PolicyManager;
import com.solmetro.launcher.storage.DeferredKeyValueStore;
import com.solmetro.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderingManagerTest {

    /**
     * Path of this device's ordering entry; the DeviceKey suffix gives each device its own entry.
     */
    private static final String ORDERING = "/jsonstore/launchercustomizationinfo_" + DeviceKey.deviceKey;
    /**
     * Id of the marker record kept in the shared /jsonstore/launcher entry for this device's
     * ordering.
     */
    private static final String MARKER = "launchercustomizationsyncmarker_" + DeviceKey.deviceKey;
    private static final String INBOX = "com.solmetro.launcher.inbox";
    private static final String CALENDAR = "com.solmetro.launcher.calendar";

    @Test
    public void userOrderIsKeptUploadedSyncedAndRestored() throws Exception {
        StubServer server = TestHost.startServices();
        TestHost.authorize();
        LaunchpadManager pad = LaunchpadManager.getInstance();
        // the grid is complete once the web apps are in (their list, then their icons)
        TestHost.idleUntil(() -> Collections.frequency(server.requests(), "POST /bbd/appsStore/requests") == 2);
        // A further idle lets the responses to those requests be processed before the default
        // order is read.
        TestHost.idle();
        OrderingManager ordering = pad.getActionsProvider();
        List<String> defaultOrder = ids(pad);
        // The reverse checks below rely on the default order putting Inbox before Calendar.
        assertTrue(defaultOrder.indexOf(INBOX) < defaultOrder.indexOf(CALENDAR));

        // The user drags (here: reverses) the grid: shown, and kept in the container for a new process.
        List<LauncherItem> items = new ArrayList<>(pad.getCache().getItems());
        Collections.reverse(items);
        ordering.saveUserOrdering(items);
        TestHost.idle();
        List<String> reversed = new ArrayList<>(defaultOrder);
        Collections.reverse(reversed);
        assertEquals(reversed, ids(pad));
        // Read straight from the container's config; if nothing was saved, both indexOf calls give
        // -1 and the next assertion fails.
        String saved = DeferredKeyValueStore.open("launcher_config.json").getString("personalizationOrderList", "");
        assertTrue(saved.indexOf(CALENDAR) < saved.indexOf(INBOX));

        // Leaving drag mode uploads it (PUT, then POST for the new key) and then its marker.
        ordering.exitEditMode(items);
        // Waits for the marker PUT to the shared entry, which comes after the ordering's PUT and
        // POST.
        TestHost.idleUntil(() -> server.requests().contains("PUT /jsonstore/launcher"));
        assertTrue(server.requests().containsAll(Arrays.asList("PUT " + ORDERING, "POST " + ORDERING, "PUT /jsonstore/launcher")));
        // The SyncMarker the server stored with the uploaded ordering; the launcher must end up
        // holding the same value under MARKER.
        String marker = new JSONObject(TestHost.call(server, "GET", ORDERING, null)).getString("SyncMarker");
        LaunchpadManager.getInstance();
        TestHost.idleUntil(() -> marker.equals(PolicyManager.getInstance().getMarker(MARKER)));
        assertEquals(marker, PolicyManager.getInstance().getMarker(MARKER));

        // Another device saves its ordering and marker: the launcher fetches and applies it.
        List<OrderingItem> other = Arrays.asList(item(INBOX), item(CALENDAR));
        // Simulates another device: an ordering listing only Inbox then Calendar, built with
        // "other" as its last argument.
        TestHost.call(server, "PUT", ORDERING, new OrderingInfoSerializer().toJson(new OrderingInfo("launchercustomizationinfo", other, new Date(), "other")));
        // The marker record now reads "other", the same string given to OrderingInfo just above.
        TestHost.call(server, "PUT", "/jsonstore/launcher", "{\"id\":\"" + MARKER + "\",\"marker\":\"other\"}");
        LaunchpadManager.getInstance();
        TestHost.idleUntil(() -> ids(pad).get(0).equals(INBOX));
        // Only the first two positions are checked, because the remote ordering names only these
        // two apps.
        assertEquals(Arrays.asList(INBOX, CALENDAR), ids(pad).subList(0, 2));

        // Restore order: back to the default table, and the server's entries are gone.
        ordering.clearCustomOrdering();
        // The marker DELETE is taken as the end of the clear before the grid and the server are
        // checked.
        TestHost.idleUntil(() -> server.requests().contains("DELETE /jsonstore/launcher/" + MARKER));
        assertEquals(defaultOrder, ids(pad));
        // The ordering entry may still answer, but it must no longer hold an OrderedList.
        assertFalse(TestHost.call(server, "GET", ORDERING, null).contains("OrderedList"));
        assertFalse(TestHost.call(server, "GET", "/jsonstore/launcher", null).contains(MARKER));
    }

    // A group, as another device may send it, is kept (as the local store keeps it) with its name and children.
    @Test
    public void groupIsReadBackWithItsNameAndChildren() {
        // A Group named "Work", with no id and the flag false, holding two Application children.
        OrderingItem group = new OrderingItem(OrderingItem.Type.Group, "Work", false, null, Arrays.asList(item(INBOX), item(CALENDAR)));
        OrderingInfoSerializer serializer = new OrderingInfoSerializer();
        List<OrderingItem> order = serializer.fromJson(serializer.toJson(
                new OrderingInfo("launchercustomizationinfo", Collections.singletonList(group), new Date(), "other"))).order;
        assertEquals(1, order.size());
        assertEquals("Work", order.get(0).name);
        // Compared with OrderingItem.equals, so each child must read back with the same fields it
        // was built with.
        assertEquals(Arrays.asList(item(INBOX), item(CALENDAR)), order.get(0).children);
    }

    @Test
    public void orderChangeBeforeAnyListReplaysAnEmptyList() {
        List<List<LauncherItem>> ordered = new ArrayList<>();
        // Each list the repository replays is appended to ordered through the method reference.
        OrderingRepository repository = new OrderingRepository(ordered::add);

        repository.onStateChanged();

        // Exactly one callback carrying an empty list, rather than no callback at all.
        assertEquals(Collections.singletonList(Collections.<LauncherItem>emptyList()), ordered);
        assertTrue(repository.getItems().isEmpty());
    }

    private static OrderingItem item(String id) {
        // An Application item with no name, the flag true, the given id and no children.
        return new OrderingItem(OrderingItem.Type.Application, null, true, id, Collections.<OrderingItem>emptyList());
    }

    private static List<String> ids(LaunchpadManager pad) {
        List<String> ids = new ArrayList<>();
        // Ids in the cache's item order, which is the grid order the assertions compare.
        for (LauncherItem item : pad.getCache().getItems()) ids.add(item.getUniqueId());
        return ids;
    }
}
