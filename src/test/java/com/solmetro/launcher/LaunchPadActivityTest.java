/*
 * Drives LaunchPadActivity in Robolectric against a stub server and checks several behaviours: how
 * grid items, quick actions and the create-new list launch their targets; how the tabs, settings,
 * close, back and loss of authorization finish the pad; the tablet layout; drag reordering with
 * save, restore and reload; and app store items that appear only while entitled. Before each test,
 * setUp puts back the settings path, installs providers and authorizes the host, and each test
 * then opens the pad through TestHost. The private helpers at the end build touch, tap and drag
 * gestures, then idle the main looper so posted work has run before anything is asserted.
 */
package com.solmetro.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import com.solmetro.launcher.view.ListView;
import com.solmetro.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch pad's jobs, through LaunchPadActivity; a tall phone screen shows the whole grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class LaunchPadActivityTest {
    /**
     * Started by the first setUp and reused afterwards, so requests() keeps growing across tests
     * and checks must look for a request or count only new ones.
     */
    private static StubServer server;
    /**
     * The gd.settings value as it stood before any test ran; useEntitlements points the property
     * at a temporary copy, and setUp puts this value back.
     */
    private static String settings;

    @Before
    public void setUp() {
        // Only while server is still null are services started and the original settings path
        // captured, so later runs neither restart the server nor capture a temporary copy's path.
        if (server == null) {
            server = TestHost.startServices();
            settings = System.getProperty("gd.settings");
        }
        // Done every time so that entitlements written by one test's useEntitlements do not carry
        // over into the next test.
        System.setProperty("gd.settings", settings);
        TestHost.installProviders();
        TestHost.authorize();
    }

    @Test
    public void itemsLaunchFromGridAndQuickActions() {
        // With checkActivities on, Robolectric makes startActivity fail for intents that no
        // registered activity resolves, which is why the first "Apps" click below fails until
        // acceptIcc adds a filter.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        LaunchPadActivity pad = TestHost.openPad();
        click(pad, "Mail");
        // Grid items that start another app's activity also finish the pad.
        assertEquals("com.solmetro.gcs", shadowOf(pad).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(pad.isFinishing());

        pad = TestHost.openPad();
        click(pad, "Inbox");
        // The Inbox quick action starts nothing; it hands a result with code 200 and an action
        // extra back to the caller.
        assertEquals(200, shadowOf(pad).getResultCode());
        assertEquals("inbox", shadowOf(pad).getResultIntent().getStringExtra("action"));
        assertTrue(pad.isFinishing());

        final List<Object> received = new ArrayList<>();
        // Records the params of each service request the hosting app sends; create-new entries
        // reach their target through this path.
        HostingApp.getInstance().setServiceListener((app, service, version, method, params, files, id) -> received.add(params));
        pad = TestHost.openPad();
        // On a phone the create-new list sits behind the New tab, so the tab has to be opened
        // before the list's first row can be tapped.
        touch(pad.findViewById(R.id.launchpad_tab_new));
        View list = pad.findViewById(R.id.create_new_list);
        tap(list, ((ViewGroup) list).getChildAt(0));
        assertEquals("compose", ((Map<?, ?>) received.get(0)).get("location"));
        assertTrue(pad.isFinishing());

        pad = TestHost.openPad();
        click(pad, "Apps");
        // Launch failure: the toast reads the failure string followed by the label and a period,
        // and the pad stays open so the user can retry.
        assertEquals(pad.getString(R.string.launchpad_failed_to_launch) + "Apps.", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        acceptIcc("com.solmetro.goodaccess.enterprise");
        click(pad, "Apps");
        // Once the provider accepts the ICC action, the same click sends a service intent
        // addressed to that package, and its params carry location=appstore.
        Intent icc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.solmetro.gd.icc.SERVICE", icc.getAction());
        assertEquals("com.solmetro.goodaccess.enterprise", icc.getPackage());
        assertTrue(icc.getStringExtra("params").contains("location=appstore"));
        assertTrue(pad.isFinishing());
    }

    @Test
    public void phoneTabsSettingsCloseBackAndLostAuthorization() {
        LaunchPadActivity pad = TestHost.openPad();
        View newTab = pad.findViewById(R.id.launchpad_tab_new);
        // The 320dp-wide phone screen gives a two-column grid, against four in the tablet test.
        assertEquals(2, ((GridLayoutManager) grid(pad).getLayoutManager()).getSpanCount());
        // The first touch swaps the landing section for the details section and turns the tab's
        // description into "close"; a second touch swaps both back.
        touch(newTab);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.section_details).getVisibility());
        assertEquals(View.INVISIBLE, pad.findViewById(R.id.section_landing).getVisibility());
        assertEquals(pad.getString(R.string.accessibility_launchpad_tab_close), newTab.getContentDescription());
        touch(newTab);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.section_landing).getVisibility());
        assertEquals(pad.getString(R.string.accessibility_launchpad_tab_new), newTab.getContentDescription());

        final List<Thread> ran = new ArrayList<>();
        HostingApp.getInstance().setOnCommandCallback(() -> ran.add(Thread.currentThread()));
        touch(pad.findViewById(R.id.launchpad_tab_settings));
        // The settings tab hands back result code 100 and finishes. The command callback runs only
        // once the looper is idled, and on the main thread.
        assertEquals(100, shadowOf(pad).getResultCode());
        assertTrue(pad.isFinishing());
        TestHost.idle();
        assertEquals(Looper.getMainLooper().getThread(), ran.get(0));
        // A host clearing its callback before the posted command runs gets nothing, and no crash.
        HostingApp.getInstance().dispatchSettingsCommand();
        HostingApp.getInstance().setOnCommandCallback(null);
        TestHost.idle();
        // Only the first command was recorded; the one dispatched before the callback was cleared
        // ran with no callback and added nothing.
        assertEquals(1, ran.size());

        pad = TestHost.openPad();
        touch(pad.findViewById(R.id.launchpad_close));
        assertTrue(pad.isFinishing());
        pad = TestHost.openPad();
        pad.onBackPressed();
        assertTrue(pad.isFinishing());
        pad = TestHost.openPad();
        // Losing authorization finishes an open pad without any user action.
        HostingApp.getInstance().setAuthorized(false);
        assertTrue(pad.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void tabletShowsCreateNewBesideTheGrid() {
        LaunchPadActivity pad = TestHost.openPad();
        // Tablet layout: the create-new panel is shown beside the grid with its single entry, the
        // New tab is gone, and the grid has four columns.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.create_new).getVisibility());
        assertEquals(1, ((ViewGroup) pad.findViewById(R.id.create_new_list)).getChildCount());
        assertEquals(View.GONE, pad.findViewById(R.id.launchpad_tab_new).getVisibility());
        assertEquals(4, ((GridLayoutManager) grid(pad).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void createNewListGivenItsAdapterAfterItsViewStillLaunches() {
        final List<Object> received = new ArrayList<>();
        HostingApp.getInstance().setServiceListener((app, service, version, method, params, files, id) -> received.add(params));
        LaunchPadActivity pad = TestHost.openPad();
        // Takes the adapter from the list the pad built, so that the fresh fragment can be given
        // it only after commitNow has already created the fragment's view.
        BaseAdapter adapter = (BaseAdapter) ((ListView) pad.findViewById(R.id.create_new_list)).getAdapter();
        CreateNewFragment fragment = new CreateNewFragment();
        pad.getFragmentManager().beginTransaction().replace(R.id.create_new, fragment).commitNow();
        fragment.setAdapter(adapter);
        TestHost.idle();
        View list = pad.findViewById(R.id.create_new_list);
        tap(list, ((ViewGroup) list).getChildAt(0));
        assertEquals("compose", ((Map<?, ?>) received.get(0)).get("location"));
        assertTrue(pad.isFinishing());
    }

    @Test
    public void dragModeMovesSavesRestoresAndSurvivesRotation() {
        // Built through a controller rather than TestHost.openPad, so that recreate() can later
        // stand in for a rotation.
        ActivityController<LaunchPadActivity> controller = Robolectric.buildActivity(LaunchPadActivity.class).setup();
        LaunchPadActivity pad = controller.get();
        TestHost.idle();
        String first = label(pad, 0), second = label(pad, 1);
        // Dragging item 0 onto item 1 enters drag mode: the finish button shows, the profile row
        // and quick actions hide, and the two labels swap places.
        drag(grid(pad), 0, 1);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.finishDragModeButton).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.profile_row).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.quickActionsContainer).getVisibility());
        assertEquals(second, label(pad, 0));
        assertEquals(first, label(pad, 1));

        pad.findViewById(R.id.finishDragModeButton).performClick();
        TestHost.idle();
        assertEquals(View.GONE, pad.findViewById(R.id.finishDragModeButton).getVisibility());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.profile_row).getVisibility());
        // Finishing drag mode saves the order through a jsonstore request whose path begins with
        // launchercustomizationinfo_.
        assertTrue(server.requests().toString().contains("/jsonstore/launchercustomizationinfo_"));

        // A drag that ends on the same item only re-enters drag mode, which brings back the menu
        // button for restore and reload.
        drag(grid(pad), 0, 0);
        pad.findViewById(R.id.dragModeMenuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.restore_order));
        TestHost.idle();
        // Restore order puts the original first item back at position 0.
        assertEquals(first, label(pad, 0));
        // Only requests sent after this count, because the shared server already holds earlier app
        // store requests.
        int before = server.requests().size();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.reload));
        TestHost.idle();
        assertTrue(server.requests().subList(before, server.requests().size()).contains("POST /bbd/appsStore/requests"));

        RuntimeEnvironment.setQualifiers("+land");
        // Landscape plus recreate stands in for a rotation, and drag mode must still be on in the
        // new activity.
        pad = controller.recreate().get();
        TestHost.idle();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.finishDragModeButton).getVisibility());
        assertEquals(View.GONE, pad.findViewById(R.id.profile_row).getVisibility());
    }

    @Test
    public void appStoreSectionsShowOnlyWhileEntitled() throws Exception {
        assertNotNull(TestHost.gridItem(TestHost.openPad(), "Apps"));
        useEntitlements(new JSONObject());
        // The default settings entitle the app store; with an empty entitlements object, the pad
        // opened afterwards has no Apps item.
        assertNull(TestHost.gridItem(TestHost.openPad(), "Apps"));
    }

    private static void useEntitlements(JSONObject entitlements) throws Exception {
        // Reads the current settings JSON, replaces its entitlements, writes it to a new temporary
        // file and points gd.settings there. setUp points it back before the next test.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(settings).toPath()), "UTF-8"));
        File copy = File.createTempFile("gd-settings", ".json");
        Files.write(copy.toPath(), json.put("entitlements", entitlements).toString().getBytes("UTF-8"));
        System.setProperty("gd.settings", copy.getPath());
    }

    /** Lets the installed provider {@code pkg} receive inter-app service requests. */
    private static void acceptIcc(String pkg) {
        // Matches the action and the default category, which implicit activity intents carry.
        IntentFilter icc = new IntentFilter("com.solmetro.gd.icc.SERVICE");
        icc.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addIntentFilterForActivity throws a checked exception if the component is not
            // installed; wrapping it keeps callers free of a throws clause.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), icc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static RecyclerView grid(LaunchPadActivity pad) {
        return pad.findViewById(R.id.appsRecyclerView);
    }

    private static String label(LaunchPadActivity pad, int position) {
        // findViewHolderForAdapterPosition gives null for positions not laid out; the tall screen
        // keeps the whole grid laid out.
        return TestHost.label(grid(pad).findViewHolderForAdapterPosition(position).itemView);
    }

    private static void click(LaunchPadActivity pad, String label) {
        // Clicks the item's content child, which carries the click handling, then idles so the
        // launch and finish have happened.
        TestHost.gridItem(pad, label).findViewById(R.id.appItemContent).performClick();
        TestHost.idle();
    }

    private static void touch(View view) {
        // Sends only ACTION_DOWN at (0, 0); the views touched this way act on the down event
        // alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestHost.idle();
    }

    private static void tap(View parent, View child) {
        // Centre of the child in the parent's coordinates, e.g. left 0 and width 300 give x 150.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();
    }

    /** Long-presses grid item {@code from}, drags it onto item {@code to} and lets go. */
    private static void drag(RecyclerView grid, int from, int to) {
        // getChildAt indexes the laid-out children, which match adapter positions only while the
        // grid is unscrolled from position 0.
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        float x = a.getLeft() + a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms passes the long-press timeout, so the drag has begun before the
        // first move.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // past the target's middle, so the helper swaps them
        float bx = b.getLeft() + b.getWidth() * 0.7f, by = b.getTop() + b.getHeight() / 2f;
        // Four moves of a quarter of the way each, 100 ms apart; for instance x from 80 to 230
        // goes 117.5, 155, 192.5, 230.
        for (int i = 1; i <= 4; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (bx - x) * i / 4, y + (by - y) * i / 4, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bx, by, 0));
        // The second hold and the final idle let the swap animation and any posted drop handling
        // finish before labels are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestHost.idle();
    }
}
