/*
 * Drives the example host app under Robolectric and prints what the launcher shows. Class setup
 * starts a StubServer and points the gd.container property at a fresh temporary folder. The run
 * method then installs three launchable apps, builds MainActivity, taps the launcher button and
 * opens LaunchPadActivity from the intent that tap recorded. It reads the pad's tabs, profile,
 * grid and quick actions, then taps the settings tab. After each step, idle() drains the main
 * looper, and screenshot() writes a PNG into OUT.
 */
package com.solmetro.example;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.R;
import com.solmetro.stubserver.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host app on Robolectric (the Android host): `mvn -B -Pexample test`.
 * Not a test: it prints what the launch pad shows and writes screenshots to target/example/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    /**
     * Relative to the working directory; screenshot() creates it with mkdirs on first use, so no
     * setup is needed.
     */
    private static final File OUT = new File("target/example");

    /** The enterprise services stand-in, and the container settings and folder pointing at it. */
    @BeforeClass
    public static void startServices() throws IOException {
        StubServer server = StubServer.start();
        server.useSettings();
        // The temporary folder is new on each run, so the container starts with no leftover state;
        // it is set in class setup, before the test method builds any activity.
        System.setProperty("gd.container", Files.createTempDirectory("gd-container").toString());
        System.out.println("Enterprise services stand-in on http://127.0.0.1:" + server.port());
    }

    @Test
    public void run() throws IOException {
        // Apps of the container's application providers (stubs/data/gd-settings.json), as a device has them.
        install("com.solmetro.gcs", "Mail", 0xFF1E88E5);
        install("com.solmetro.goodaccess.enterprise", "Browser", 0xFF43A047);
        install("com.solmetro.share", "Docs", 0xFFFB8C00);

        // The three apps are installed before setup() runs create, start and resume, so the
        // launcher can find them when it starts; idle() then lets startup requests finish.
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View decor = host.get().getWindow().getDecorView();
        // find() returns every TextView showing the coach mark text; when no coach mark is up the
        // list is empty and the loop does nothing.
        for (View mark : find(decor, host.get().getString(R.string.launchpad_coachmark_text))) {
            System.out.println("First start: coach mark \"" + ((TextView) mark).getText() + "\"; tapping it");
            mark.performClick();
            idle();
        }
        View button = decor.findViewById(R.id.launchpad_button);
        System.out.println("Host activity: launcher button " + (button.isShown() ? "visible" : "NOT visible")
                + " at " + button.getLeft() + "," + button.getTop());
        screenshot(host.get(), "host.png");

        // Robolectric records the started intent instead of opening the activity, so
        // getNextStartedActivity takes it off the host's shadow and the pad is built by hand from
        // it below.
        button.performClick();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        System.out.println("Tap on the button started " + intent.getComponent().getClassName());
        // The host is paused and stopped as the system would when the pad covers it.
        host.pause().stop();
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class, intent).setup().get();
        idle();
        System.out.println("Launch pad:");
        // text() gives "(not shown)" for hidden views, so a missing tab or profile field prints
        // without failing.
        System.out.println("  tabs: " + text(pad, R.id.launchpad_tab_new) + ", " + text(pad, R.id.launchpad_tab_settings)
                + "; close button " + (pad.findViewById(R.id.launchpad_close).isShown() ? "shown" : "hidden"));
        System.out.println("  profile: " + text(pad, R.id.profileName) + ", presence icon "
                + (pad.findViewById(R.id.presenceIcon).isShown() ? "shown" : "hidden") + ", message: " + text(pad, R.id.personalMessage));
        List<String> grid = new ArrayList<>();
        ViewGroup apps = pad.findViewById(R.id.appsRecyclerView);
        // Only the children the RecyclerView has laid out are counted, so the printed count is
        // what is on screen, not the adapter's full size.
        for (int i = 0; i < apps.getChildCount(); i++) {
            grid.add(((TextView) apps.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        System.out.println("  apps grid (apps, sections, web apps; " + apps.getChildCount() + " shown): " + grid);
        screenshot(pad, "launchpad.png");

        // A real down/up touch pair goes through the view's touch handling rather than
        // performClick.
        tap(pad.findViewById(R.id.launchpad_tab_new));
        idle();
        List<String> actions = new ArrayList<>();
        // With a null text, find() returns every view under section_details; the id filter keeps
        // only quick action labels.
        for (View item : find(pad.findViewById(R.id.section_details), null)) {
            if (item.getId() == R.id.quickActionItemText) actions.add(((TextView) item).getText().toString());
        }
        System.out.println("  quick actions (tab New): " + actions);
        screenshot(pad, "launchpad-new.png");

        tap(pad.findViewById(R.id.launchpad_tab_settings));
        idle();
        // ExampleApp's command callback calls startActivity on the Application with
        // FLAG_ACTIVITY_NEW_TASK, so the intent is recorded on the application's shadow, not the
        // pad's; it is null when no callback ran.
        Intent settings = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Settings tab: launch pad " + (pad.isFinishing() ? "closed" : "open") + ", host started "
                + (settings == null ? null : settings.getComponent().getShortClassName()));
        if (settings != null) {
            SettingsActivity compat = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
            idle();
            screenshot(compat, "settings.png");
        }
    }

    /** Installs an app with a launcher activity and an icon. */
    private static void install(String pkg, String label, int color) {
        // Fills the shadow package manager the way a device lists an installed launchable app: a
        // package, an activity named package + ".MainActivity", a MAIN/LAUNCHER filter on it and
        // an icon. The label must be non-empty because its first letter is drawn.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // A 96×96 icon: a circle of radius 46 centred at (48, 48) leaves a 2-pixel margin, and the
        // letter is centred at x 48 with its baseline at y 68.
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(icon).drawCircle(48, 48, 46, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(56);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(label.substring(0, 1), 48, 68, paint);
        pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    /** Runs the main looper while the launcher's background requests finish. */
    private static void idle() {
        // 30 rounds of 100 ms looper time plus 50 ms real sleep: 3 s of looper time and about 1.5
        // s of wall time. The sleep gives background threads real time to post their results
        // before the next round drains them.
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A finger down and up on the view. */
    private static void tap(View view) {
        // obtain(downTime 0, eventTime 0, action, x 1, y 1, metaState 0) puts both events at (1,
        // 1), inside any view at least 2 pixels on each side.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
    }

    /** Views under root showing that text, or all views when text is null. */
    private static List<View> find(View root, String text) {
        List<View> found = new ArrayList<>();
        // && binds tighter than ||, so a null text matches every view; otherwise only TextViews
        // whose text has the same characters match. Matches come in depth-first order, parents
        // first.
        if (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    /**
     * The view must exist and be a TextView; a visible view of another type fails the cast.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "(not shown)";
    }

    /** Draws the activity's window into a PNG under target/example/. */
    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out: a zero width or height makes createBitmap throw.
        // Drawing the decor includes the window's whole view tree.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File file = new File(OUT, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
