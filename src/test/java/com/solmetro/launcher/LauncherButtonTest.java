/*
 * Runs host activities in Robolectric with the launcher button installed through
 * LauncherButton.initForApplication. It checks which activities get the button under exclusive and
 * inclusive lists, and how the button waits for authorization and a first-run coach mark. It also
 * covers how a tap briefly blocks the window, and how dragging places the button and saves its
 * place as fractions of the free area. Right-to-left layout and the deprecated per-activity API
 * with its Snackbar handling are tested too. setUp clears the coach-mark and position state, and
 * the helpers dispatch touches on the decor view, then let the main looper run two seconds so
 * posted and delayed work is done.
 */
package com.solmetro.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.storage.DeferredKeyValueStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher button in host activities, set up through LauncherButton.initForApplication as a
 * host does (default screen 320x470 px: the button is 56 px with a 16 px border).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherButtonTest {

    /**
     * A plain host whose whole content is the text1 view, which assertRestored later looks for.
     */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(text(this));
        }
    }

    /**
     * The id is how tests find the host's own content after the button has wrapped it.
     */
    static TextView text(Activity activity) {
        TextView text = new TextView(activity);
        text.setId(android.R.id.text1);
        return text;
    }

    /**
     * A separate class to list or leave out, sharing HostActivity's content; as a subclass it also
     * shows how lists treat subclasses.
     */
    public static class OtherActivity extends HostActivity {
    }

    public static class CompatActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat needs its theme set before super.onCreate.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            setContentView(new TextView(this));
        }
    }

    /** An AppCompat host on the deprecated API: wraps its view itself and resumes the button. */
    public static class LegacyActivity extends AppCompatActivity {
        /**
         * Kept in a field so onResume and the test can reach the same instance.
         */
        LauncherButton button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            button = new LauncherButton(this);
            // The test later reads 0.5 back as the button's alpha.
            button.setTransparency(0.5f);
            button.setContentView(text(this));
        }

        @Override
        protected void onResume() {
            super.onResume();
            button.onResume();
        }
    }

    @Before
    public void setUp() {
        TestHost.startServices();
        TestHost.authorize();
        // The config store is process-wide: each test starts from a first run.
        CoachMarkStore.resetCoachMarks();
        // With no saved position, the button falls back to its default corner.
        LauncherConfigStore.setLauncherPosition(PopupPositioner.noPosition);
    }

    private static void init(LauncherButton.ActivitiesTargetingMethod method, Class... activities) {
        LauncherButton.initForApplication(RuntimeEnvironment.getApplication(), Arrays.<Class>asList(activities), method);
    }

    /**
     * Runs pending main-looper work, then moves the clock two seconds so delayed tasks, such as
     * the 300 ms touch unblock, also run.
     */
    private static void settle() {
        TestHost.idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        settle();
        return controller;
    }

    private static ViewGroup decor(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    private static View button(Activity activity) {
        return decor(activity).findViewById(R.id.launchpad_button);
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; dispatching on the decor reaches the button layer
        // and the host content beneath it.
        decor(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Presses the button and moves the finger to (x, y), as the window reports the drag. */
    private static void drag(Activity activity, int x, int y) {
        View button = button(activity);
        // The down lands 5 px inside the button's top-left corner; the move then starts a system
        // drag, whose clip data Robolectric records.
        touch(activity, MotionEvent.ACTION_DOWN, button.getLeft() + 5, button.getTop() + 5);
        touch(activity, MotionEvent.ACTION_MOVE, x, y);
        android.view.ViewRootImpl root = decor(activity).getViewRootImpl();
        // The view root is sent the drag-started and location events directly, reusing the
        // recorded clip description so the button accepts them.
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(ShadowWindowManagerGlobal.getLastDragClipData().getDescription()).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(x).setY(y).build());
        settle();
    }

    private static void assertAt(int left, int top, View button) {
        assertEquals(View.VISIBLE, button.getVisibility());
        // Compared as one string so a failure shows both coordinates.
        assertEquals(left + "," + top, button.getLeft() + "," + button.getTop());
    }

    /** The host's content is back in the window as it was: one child holding it, no button. */
    private static void assertRestored(Activity activity) {
        // Exactly one decor child, which holds text1, and no button anywhere in the window.
        assertEquals(1, decor(activity).getChildCount());
        assertNotNull(decor(activity).getChildAt(0).findViewById(android.R.id.text1));
        assertNull(button(activity));
    }

    @Test
    public void exclusiveListKeepsButtonOutOfListedLaunchPadAndContainerActivities() {
        init(LauncherButton.ActivitiesTargetingMethod.Exclusive, OtherActivity.class);

        // An AppCompat host gets the CoordinatorLayout container (see the Snackbar test below).
        Activity compat = start(CompatActivity.class).get();
        // The AppCompat host is not listed, so it gets the button, inside a CoordinatorLayout
        // container.
        assertTrue(decor(compat).getChildAt(0) instanceof CoordinatorLayout);
        assertNotNull(button(compat));
        // Besides the listed OtherActivity, the ICC receiving activity and the launch pad itself
        // also get no button.
        assertNull(button(start(OtherActivity.class).get()));
        assertNull(button(start(GDIccReceivingActivity.class).get()));
        assertNull(button(start(LaunchPadActivity.class).get()));
    }

    @Test
    public void inclusiveListButtonFollowsStartedActivitiesAndRestoresContent() {
        init(LauncherButton.ActivitiesTargetingMethod.Inclusive, HostActivity.class);
        ActivityController<HostActivity> first = start(HostActivity.class);
        assertNotNull(button(first.get()));

        ActivityController<OtherActivity> second = start(OtherActivity.class);
        // OtherActivity is not listed itself but extends the listed HostActivity, and it gets the
        // button.
        assertNotNull(button(second.get()));
        // The button moves to the newest started activity, and the first activity's content is put
        // back unwrapped.
        assertRestored(first.get());

        first.pause().stop();
        // An unlisted activity started meanwhile gets no button, and the second activity keeps its
        // own.
        assertNull(button(start(CompatActivity.class).get()));
        assertNotNull(button(second.get()));

        second.pause().stop();
        // Stopping the last host unwraps its content as well.
        assertRestored(second.get());
    }

    @Test
    public void buttonShowsWhenAuthorizedAndPlacedAfterCoachMarkIsTapped() {
        HostingApp.getInstance().setAuthorized(false);
        init(LauncherButton.ActivitiesTargetingMethod.Exclusive);
        Activity host = start(HostActivity.class).get();
        // Until the host is authorized, no button is added at all.
        assertNull(button(host));

        HostingApp.getInstance().setAuthorized(true);
        settle();
        View button = button(host);
        // Once authorized, the button exists but stays invisible while the coach mark shows.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // The coach mark covers the window: a tap on the button only dismisses it.
        tap(host, button.getLeft() + 28, button.getTop() + 28);
        assertNull(shadowOf(host).getNextStartedActivity());
        // Default place: x 320 clamps to the free width 232 (320 − 2·16 − 56), and adding 16 gives
        // 248; y 470 − 120 = 350, inside the free height 382, and adding 16 gives 366.
        assertAt(248, 366, button);

        HostingApp.getInstance().setVisible(false, true);
        // Hiding the host's visibility hides the button, and showing it brings the button back.
        assertEquals(View.INVISIBLE, button.getVisibility());
        HostingApp.getInstance().setVisible(true, true);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Seen once, the coach mark stays away: the next activity's button opens the launch pad.
        Activity next = start(OtherActivity.class).get();
        assertAt(248, 366, button(next));
        // (276, 394) is the button's centre: 248 + 28 and 366 + 28.
        tap(next, 276, 394);
        Intent opened = shadowOf(next).getNextStartedActivity();
        assertEquals(LaunchPadActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void tapBlocksTouchesBrieflyAndUnblocksTheWindowOfAHostStoppedMeanwhile() {
        init(LauncherButton.ActivitiesTargetingMethod.Exclusive);
        ActivityController<HostActivity> controller = start(HostActivity.class);
        Activity host = controller.get();
        // A tap in the middle of the screen dismisses the first-run coach mark.
        tap(host, 160, 235);

        touch(host, MotionEvent.ACTION_DOWN, 276, 394);
        touch(host, MotionEvent.ACTION_UP, 276, 394);
        // idle() runs only what is due now, so the window is still not touchable within its 300
        // ms.
        shadowOf(getMainLooper()).idle();
        int notTouchable = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        assertEquals(notTouchable, host.getWindow().getAttributes().flags & notTouchable);
        // The launch pad covers the host, which stops before the 300 ms are up.
        controller.pause().stop();
        settle();
        // Settling after the stop still clears the flag, so the stopped host's window does not
        // stay untouchable.
        assertEquals(0, host.getWindow().getAttributes().flags & notTouchable);
    }

    @Test
    public void draggedButtonKeepsItsRelativePlaceAcrossWindowsAndOnDisk() {
        init(LauncherButton.ActivitiesTargetingMethod.Exclusive);
        Activity host = start(HostActivity.class).get();
        tap(host, 160, 235);

        // The button is centred under the finger (60, 80), then offset by its border.
        drag(host, 60, 80);
        // 60 − 28 = 32 and 80 − 28 = 52, plus the 16 px border.
        assertAt(48, 68, button(host));
        // What the next process reads from the container's config file (written within 300 ms).
        TestHost.idle();
        float left = DeferredKeyValueStore.open("launcher_config.json").getFloat("launcherPositionPartLeft", -1);
        // 32 is the button's left within the free area (48 − 16), over the free width 232.
        assertEquals(32f / 232, left, 1e-6);

        // A larger window keeps the fraction of the free area: 32/232 of 312, 52/382 of 512.
        RuntimeEnvironment.setQualifiers("w400dp-h600dp");
        // 32/232 × 312 ≈ 43.0 and 52/382 × 512 ≈ 69.7, which round to 43 and 70 before the border
        // is added.
        assertAt(43 + 16, 70 + 16, button(start(OtherActivity.class).get()));

        // A window too small for the button hides it; the saved place is back once one fits.
        RuntimeEnvironment.setQualifiers("w80dp-h80dp");
        // 80 px is less than 2 × 16 + 56 = 88, so no place fits and the button is hidden.
        assertEquals(View.INVISIBLE, button(start(HostActivity.class).get()).getVisibility());
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        // Back at the default size, the unchanged fractions give the same 48, 68 as before.
        assertAt(48, 68, button(start(HostActivity.class).get()));
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftLayoutKeepsButtonUnderTheFinger() {
        // Right-to-left layout needs the app to declare RTL support as well as the ldrtl
        // qualifier.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        init(LauncherButton.ActivitiesTargetingMethod.Exclusive);
        Activity host = start(HostActivity.class).get();
        tap(host, 160, 235);
        View button = button(host);
        assertEquals(View.LAYOUT_DIRECTION_RTL, button.getLayoutDirection());
        // In RTL, getLeft is still measured from the left edge, so the default place and the
        // dragged place match the LTR numbers.
        assertAt(248, 366, button);

        drag(host, 60, 80);
        assertAt(48, 68, button);
    }

    @Test
    public void deprecatedButtonWrapsHostViewKeepsTransparencyAndRisesAboveSnackbar() {
        LegacyActivity host = start(LegacyActivity.class).get();
        // The deprecated button wraps the host's view in a CoordinatorLayout placed as the first
        // child of the content frame.
        ViewGroup container = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(container instanceof CoordinatorLayout);
        View text = container.findViewById(android.R.id.text1);
        tap(host, 160, 235);
        View button = container.findViewById(R.id.launchpad_button);
        assertAt(248, 366, button);
        assertEquals(0.5f, button.getAlpha(), 0f);
        host.button.setTransparency(0f);
        // Transparency 0 still leaves the button at alpha 0.9.
        assertEquals(0.9f, button.getAlpha(), 0f);

        // Snackbar.make walks up from the text view to the nearest CoordinatorLayout, so the
        // snackbar lands in the button's container.
        Snackbar snackbar = Snackbar.make(text, "Saved", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        settle();
        assertSame(container, snackbar.getView().getParent());
        // The button is moved up so that its translated bottom sits at or above the snackbar's
        // top.
        assertTrue(button.getTranslationY() < 0);
        assertTrue(button.getBottom() + button.getTranslationY() <= snackbar.getView().getTop());
    }
}
