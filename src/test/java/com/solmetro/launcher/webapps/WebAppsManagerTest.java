/*
 * Runs an end-to-end test of how the launch pad loads web apps from the app store service that a
 * stub server provides. It checks which items and icons the grid shows, when the cached list is
 * used instead of a new request, and which icons a reload fetches again. It counts the store's
 * POST requests on the server to see what was asked, and compares the grid's bitmaps with the PNG
 * files the server serves. At the end it stops the server in the middle of a load and checks that
 * the list is still delivered. Native graphics mode makes decoded bitmaps hold real pixels, which
 * sameAs needs for its comparison.
 */
package com.solmetro.launcher.webapps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.R;
import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAppsManagerTest {

    /**
     * Icon files the stub server serves by default, one per web app, named after the label in
     * lower case; for example, Wiki maps to wiki.png.
     */
    private static final Path ICONS = Paths.get("stubs/data/webapp-icons");

    @Test
    public void launchPadListsStoreWebAppsWithIconsAndRefreshesOnlyWhatChanged() throws Exception {
        StubServer server = TestHost.startServices();
        TestHost.authorize();
        LaunchPadActivity pad = open();
        Map<String, Bitmap> shown = grid(pad);
        for (String name : Arrays.asList("Intranet", "Expenses", "Wiki", "Docs")) {
            // sameAs compares size and pixels, so each shown icon must match its decoded file
            // exactly.
            assertTrue(name, shown.get(name).sameAs(png(ICONS.resolve(name.toLowerCase() + ".png"))));
        }
        assertFalse(shown.containsKey("Archive") || shown.containsKey("Catalog"));
        // Baseline number of store list requests after the first open; the later opens are
        // measured against it.
        int asked = storeRequests(server);

        open(); // within four hours: the cached list, no request
        assertEquals(asked, storeRequests(server));
        // Moving the last request time five hours back puts it past the four-hour window, so the
        // next open must ask the store again.
        LauncherConfigStore.setWebAppsLastReqTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(5));
        open();
        assertEquals(asked + 1, storeRequests(server));
        reload(pad); // unchanged change key: the list only, no icons
        assertEquals(asked + 2, storeRequests(server));

        // Wiki's icon changes on the server: Reload fetches that icon only.
        Path icons = Files.createTempDirectory("webapp-icons");
        // The server is pointed at a copy of the icon folder, so the shared files stay intact
        // while wiki.png is replaced by the intranet image.
        for (File file : ICONS.toFile().listFiles()) Files.copy(file.toPath(), icons.resolve(file.getName()));
        Files.copy(ICONS.resolve("intranet.png"), icons.resolve("wiki.png"), StandardCopyOption.REPLACE_EXISTING);
        StubServer.setDataFile("webapp-icons", icons.toFile());
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "webAppsIcons");
        // Emptying the local icon folder lets the test see afterwards which icons the reload wrote
        // back.
        for (File file : stored.listFiles()) assertTrue(file.delete());
        reload(pad);
        File[] fetched = stored.listFiles(file -> file.length() > 0); // (Robolectric leaves an empty file where a missing one was decoded)
        // Only wiki.png comes back, so the unchanged icons were not fetched again.
        assertEquals(1, fetched.length);
        assertEquals("wiki.png", fetched[0].getName());
        assertTrue(grid(pad).get("Wiki").sameAs(png(ICONS.resolve("intranet.png"))));

        // Docs' icon changes too, but the service is gone when the icon is asked for: the list is
        // still reported, with the icons at hand.
        Files.copy(ICONS.resolve("expenses.png"), icons.resolve("docs.png"), StandardCopyOption.REPLACE_EXISTING);
        List<List<LauncherItem>> loaded = new ArrayList<>();
        // load is called directly with a callback that collects each list it delivers, so the test
        // can count the deliveries.
        WebAppsManager.getInstance().load(loaded::add, true);
        // Polls at most 200 times at 20 ms each, about 4 s, while the main looper has nothing
        // queued.
        for (int i = 0; i < 200 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(20); // the list's answer is in
        // Stopping the server here makes the icon request that follows fail.
        server.stop();
        TestHost.idle();
        assertEquals(3, loaded.size()); // the cached list, the new list, the list after the icon request
        assertTrue(labels(loaded.get(2)).containsAll(Arrays.asList("Intranet", "Expenses", "Wiki", "Docs")));
    }

    private static List<String> labels(List<LauncherItem> items) {
        List<String> labels = new ArrayList<>();
        for (LauncherItem item : items) labels.add(item.getLabel());
        return labels;
    }

    /**
     * Building and setting up a new activity starts its load, and TestHost.idle runs before the
     * method returns.
     */
    private static LaunchPadActivity open() {
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        TestHost.idle();
        return pad;
    }

    /**
     * Reload sits in the popup menu behind the drag-mode menu button. So the button is clicked
     * first, and the item is then fired on the latest popup that Robolectric recorded.
     */
    private static void reload(LaunchPadActivity pad) {
        pad.findViewById(R.id.dragModeMenuButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.reload, 0);
        TestHost.idle();
    }

    /**
     * Only exact matches of the store list request are counted; any other request the server
     * recorded is ignored.
     */
    private static int storeRequests(StubServer server) {
        int count = 0;
        for (String request : server.requests()) if (request.equals("POST /bbd/appsStore/requests")) count++;
        return count;
    }

    /** Label -> icon image of every item the launch pad's grid shows. */
    @SuppressWarnings("unchecked")
    private static Map<String, Bitmap> grid(LaunchPadActivity pad) {
        RecyclerView grid = pad.findViewById(R.id.appsRecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        Map<String, Bitmap> shown = new HashMap<>();
        // Binds every adapter position into a new holder instead of reading the laid-out children,
        // so items off screen are included too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // State 0 of the item's StateListDrawable holds the icon. An icon that is not a
            // BitmapDrawable is recorded as null, which makes the sameAs check in the test fail.
            Drawable icon = ((StateListDrawable) ((ImageView) holder.itemView.findViewById(R.id.image)).getDrawable()).getStateDrawable(0);
            shown.put(((TextView) holder.itemView.findViewById(R.id.text)).getText().toString(),
                    icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null);
        }
        return shown;
    }

    static Bitmap png(Path file) throws Exception {
        byte[] data = Files.readAllBytes(file);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
