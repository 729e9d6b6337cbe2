/*
 * Overlays a draggable launch-pad button on host activities. initForApplication builds one
 * instance and registers lifecycle callbacks: each started activity that the filter does not match
 * has its decor view content moved under a container that the button shares, and stopping that
 * activity puts the content back. Showing the button runs as posted steps: onResume posts
 * updateButton, which creates or re-parents the button and schedules a delayed window check; that
 * check feeds the window frame to a PopupPositioner, whose callback places the button. Visibility
 * combines a static flag set through EventBus, the pending launcher coach mark, and whether the
 * positioner has placed the button.
 */
package com.solmetro.launcher;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solmetro.launcher.catalog.AppCatalogListener;
import com.solmetro.launcher.customization.CustomizationManager;
import com.solmetro.launcher.customization.IconStorage;
import com.solmetro.launcher.geometry.Point;
import com.solmetro.launcher.geometry.Size;
import com.solmetro.launcher.layout.LayoutFactory;
import com.solmetro.launcher.layout.LayoutFactoryProvider;
import com.solmetro.launcher.presence.PresenceCache;
import com.solmetro.launcher.util.DisplayUtils;
import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LauncherButton {

    /**
     * Shared by every drag the button starts; its MIME type is what the drag layer checks to keep
     * these drags away from the activity content.
     */
    private static final ClipData dragClipData = new ClipData("", new String[] {"com.solmetro.launcher/launcher-data"}, new ClipData.Item(""));

    private Activity activity;

    /**
     * Passed to LauncherActivityFilter together with the activity classes; the filter decides
     * which activities the callbacks skip.
     */
    public enum ActivitiesTargetingMethod {
        Exclusive,
        Inclusive
    }

    /**
     * A one-shot transition: when any change it animates ends, it removes itself from the
     * container, so later adds and removes there happen without animation.
     */
    private class NoFlickerLayoutTransition extends LayoutTransition {

        public NoFlickerLayoutTransition() {
            addTransitionListener(new TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    container.setLayoutTransition(null);
                }
            });
        }
    }

    /**
     * Moves the single button between activities as they start and stop; activities the filter
     * matches are ignored in both directions.
     */
    private static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

        private final LauncherActivityFilter filter;
        private final LauncherButton launcherButton;

        public ActivityCallbacks(LauncherButton launcherButton, LauncherActivityFilter filter) {
            this.filter = filter;
            this.launcherButton = launcherButton;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (filter.matchesActivity(activity.getClass())) {
                return;
            }
            // Attaches only to a new activity; a restart of the same activity just refreshes
            // through onResume.
            if (launcherButton.activity != activity) {
                launcherButton.attachToActivity(activity);
            }
            launcherButton.onResume();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (filter.matchesActivity(activity.getClass())) {
                return;
            }
            // Only the activity that currently holds the button detaches it, so when the previous
            // activity stops after a new one has started and taken the button, nothing happens.
            if (launcherButton.activity == activity) {
                launcherButton.detachFromActivity();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Enables the launcher button for specific activities.
     * @param app the host application
     * @param activities activity classes the targeting method applies to
     * @param method how the activities collection is applied
     */
    public static void initForApplication(Application app, Collection<Class> activities, ActivitiesTargetingMethod method) {
        // Same as the four-argument version, with provided presence turned off.
        initForApplication(app, activities, method, false);
    }

    /**
     * Enables the launcher button for specific activities.
     * @param app the host application
     * @param activities activity classes the targeting method applies to
     * @param method how the activities collection is applied
     * @param useProvidedPresence set true if the host app provides information about the current presence
     */
    public static void initForApplication(Application app, Collection<Class> activities, ActivitiesTargetingMethod method, boolean useProvidedPresence) {
        // Shared services are set up before the button exists; the button's constructor subscribes
        // its EventBus listeners, and only then are the lifecycle callbacks registered, so the
        // first started activity finds a ready button.
        HostingApp.getInstance().initialize(app);

        PresenceCache.getInstance().setEnabled(useProvidedPresence);

        AppCatalogListener.configureManagement();

        LauncherButton button = new LauncherButton();
        button.setupApplication(app);
        app.registerActivityLifecycleCallbacks(new ActivityCallbacks(button, new LauncherActivityFilter(activities, method)));
    }

    /**
     * Visibility changes sent by the host update the static flag and re-evaluate the button right
     * away.
     */
    private final EventBus.Listener<Boolean> visibilityListener = new EventBus.Listener<Boolean>() {
        @Override
        public void onEvent(Boolean visible) {
            setVisibilityFlag(visible);
        }
    };

    private final EventBus.Listener<EventBus.Event> launchButtonUpdateListener = new EventBus.Listener<EventBus.Event>() {
        @Override
        public void onEvent(EventBus.Event event) {
            refreshVisibility();
        }
    };

    /**
     * Only a change to authorized triggers a show; a false value is ignored.
     */
    private final EventBus.Listener<Boolean> authorizedListener = new EventBus.Listener<Boolean>() {
        @Override
        public void onEvent(Boolean authorized) {
            if (authorized) {
                onResume();
            }
        }
    };

    /**
     * Both customization events re-apply the icon to whatever button the container holds;
     * findButton returns null while detached, and applyCustomizationIcon ignores null.
     */
    private final EventBus.Listener<EventBus.Event> customizationIconListener = new EventBus.Listener<EventBus.Event>() {
        @Override
        public void onEvent(EventBus.Event event) {
            applyCustomizationIcon((ImageButton) findButton());
        }
    };

    private final EventBus.Listener<Boolean> customizationStateListener = new EventBus.Listener<Boolean>() {
        @Override
        public void onEvent(Boolean enabled) {
            applyCustomizationIcon((ImageButton) findButton());
        }
    };

    /**
     * Posted by onResume so that updateButton runs on the container's message queue.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateButton();
        }
    };

    /**
     * Posted by scheduleUpdate and kept as one instance, so removeCallbacks can drop a check that
     * is still queued.
     */
    private final Runnable positionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkWindowPosition();
        }
    };

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // All four edges are compared, so a relayout with unchanged bounds schedules no check,
            // while, for example, a change in right and bottom after a rotation does.
            final boolean changed = (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom);
            if (changed && HostingApp.getInstance().isAuthorized()) {
                scheduleUpdate();
            }
        }
    };

    /**
     * Set from the application in setupApplication and shared by all instances; the last call sets
     * it.
     */
    private static String packageName;

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Alpha applied to the button; 0.9 is used until setTransparency changes it.
     */
    private float transparency = 0.9f;
    private int buttonSize;
    private int buttonPadding;
    /**
     * Non-null from showCoachMark until the coach mark is dismissed or the activity detaches; it
     * also serves as the 'already shown' guard.
     */
    private ViewGroup coachMarkContainer;
    /**
     * Root container under the decor view, or wrapping a given view, that holds the content, the
     * button and the coach mark; null while detached.
     */
    private ViewGroup containerView;
    /**
     * Holds the activity's original decor view children while attached.
     */
    private ViewGroup dragLayer;
    /**
     * Created lazily on the first window check that passes, and kept across activities because
     * detaching does not clear it.
     */
    private PopupPositioner positioner;
    /**
     * The queued coach-mark add, kept so that cancelPendingAdd can remove it.
     */
    private Runnable pendingAddRunnable;
    /**
     * Static, so the host's visibility choice applies across instances and activities.
     */
    private static boolean visible = true;

    /**
     * Private: instances come from initForApplication or the deprecated activity constructor, and
     * each one subscribes five EventBus listeners.
     */
    private LauncherButton() {
        // Subscribe to client messages
        EventBus.subscribe(visibilityListener, Boolean.class, "launcher_visibility_change");
        EventBus.subscribe(launchButtonUpdateListener, EventBus.Event.class, "update_launch_button");
        EventBus.subscribe(authorizedListener, Boolean.class, "gd_authorized_state_changed");
        EventBus.subscribe(customizationIconListener, EventBus.Event.class, "customization_icon_update");
        EventBus.subscribe(customizationStateListener, Boolean.class, "customization_state_changed");
    }

    /**
     * Legacy single-activity path with no lifecycle callbacks: content goes through setContentView
     * or addButtonToView, and onResume must be called to show the button.
     */
    @Deprecated
    public LauncherButton(final Activity activity) {
        this();
        setActivity(activity);
        setupApplication(this.activity.getApplication());
    }

    /**
     * Initializes the static packageName and Logger from the application.
     */
    private void setupApplication(final Application application) {
        packageName = application.getPackageName();
        Logger.init(application);
    }

    /**
     * Null clears the activity and leaves the cached sizes alone; otherwise the button size and
     * padding are read from the activity resources for the positioner.
     */
    private void setActivity(Activity activity) {
        this.activity = activity;
        if (this.activity == null) {
            return;
        }
        final Resources res = this.activity.getResources();
        buttonSize = res.getDimensionPixelSize(R.dimen.launcher_button_size);
        buttonPadding = res.getDimensionPixelSize(R.dimen.launcher_button_padding);
    }

    /**
     * Attach this button to an activity
     * @param layoutId the ID of the activity layout.
     */
    @Deprecated
    public void setContentView(int layoutId) {
        // The inflated layout is wrapped in a layout-factory container before it becomes the
        // content view.
        containerView = wrapInContainer(LayoutInflater.from(activity).inflate(layoutId, null));
        activity.setContentView(containerView);
    }

    /**
     * Attach this button to an activity
     * @param view the view of the activity.
     */
    @Deprecated
    public void setContentView(View view) {
        containerView = wrapInContainer(view);
        activity.setContentView(containerView);
    }

    /**
     * Attach this button to an activity
     * @param view the view of the activity.
     */
    @Deprecated
    public ViewGroup addButtonToView(View view) {
        // The caller must put the returned container into its own view hierarchy.
        containerView = wrapInContainer(view);
        return containerView;
    }

    /**
     * Shows the button if the hosting app is authorized.
     */
    public void onResume() {
        if (!HostingApp.getInstance().isAuthorized()) {
            Logger.i(LauncherButton.class, "LAUNCHER_LIB",  "Launcher Button: hosting app is not authorized to show launcher button");
            return;
        }
        // The flag is set before the container check, so a later attach starts with the button
        // allowed to show.
        setVisibilityFlag(true);
        if (containerView == null) {
            Logger.w(LauncherButton.class, "LAUNCHER_LIB", "Launcher Button: onResume: views container is not ready");
            return;
        }
        // The update is posted rather than run directly, so it runs after the messages already
        // queued on the container.
        containerView.post(updateRunnable);
    }

    /**
     * Ensures the button sits in the current container on top of the content, then schedules the
     * window check; the coach mark is also started here while it is still pending.
     */
    private void updateButton() {
        if (activity == null) {
            return;
        }
        View button = findButton();
        if (button == null) {
            button = createButton();
        } else {
            // A button found deeper in the container's hierarchy is moved up to be a direct child,
            // keeping its layout params.
            ViewGroup parent = (ViewGroup) button.getParent();
            if (parent != containerView) {
                parent.removeView(button);
                containerView.addView(button, button.getLayoutParams());
            } else {
                // bringToFront reorders the children so the button draws over the content; before
                // KitKat it also needs an explicit requestLayout and invalidate to take effect.
                button.bringToFront();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    button.requestLayout();
                    button.invalidate();
                }
            }
        }
        scheduleUpdate();
        // 1 identifies the launcher button coach mark
        if (CoachMarkStore.isCoachMarkPending(1)) {
            showCoachMark();
        }
    }

    /**
     * Needs the activity to be set, since the factory and the container are built for it; the
     * layout listener makes size changes re-check the button position.
     */
    private ViewGroup wrapInContainer(View view) {
        ViewGroup.LayoutParams params = getLayoutFactory().createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup container = getLayoutFactory().createContainer(activity);
        container.addView(view, params);
        container.addOnLayoutChangeListener(layoutChangeListener);
        return container;
    }

    /**
     * Attach this button to an activity
     * Called from the activity lifecycle callbacks when an activity starts.
     */
    private void attachToActivity(final Activity newActivity) {
        // Any previous activity is detached first, so only one activity hosts the container at a
        // time.
        Logger.i(LauncherButton.class, "LAUNCHER_LIB", "Add Launcher button to activity " + newActivity);
        if (activity != null) {
            detachFromActivity();
        }
        setActivity(newActivity);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

        // Shuffle original views to the dragLayer
        List<View> children = new ArrayList<View>();
        // Children are copied into a list before removeAllViews, because removing them empties the
        // decor view's child list.
        for (int i = 0; i < decorView.getChildCount(); i++) {
            children.add(decorView.getChildAt(i));
        }
        decorView.removeAllViews();
        // The new hierarchy is decor view, then container, then the dragLayer holding the original
        // children; the button and the coach mark are added later as container children above the
        // dragLayer.
        containerView = getLayoutFactory().createContainer(activity);
        decorView.addView(containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The && short-circuits, so for launcher drags super is never called and the event reports
        // as unhandled.
        dragLayer = new FrameLayout(activity) {
            @Override
            public boolean dispatchDragEvent(DragEvent event) {
                // Drags of the launcher button are not passed to the activity content
                return !(event.getClipDescription() != null
                        && event.getClipDescription().hasMimeType("com.solmetro.launcher/launcher-data"))
                        && super.dispatchDragEvent(event);
            }
        };
        containerView.addView(dragLayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            // Each child keeps its original layout params.
            dragLayer.addView(child, child.getLayoutParams());
        }
        // From here on, position checks follow changes in the container's size.
        containerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * A new factory is requested on each call, based on the current activity.
     */
    private LayoutFactory getLayoutFactory() {
        return LayoutFactoryProvider.createFactory(activity);
    }

    /**
     * Reverse of attachToActivity method.
     * Remove the button from activity*/
    private void detachFromActivity() {
        // Does nothing when no activity is attached or its window is gone.
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        Logger.i(LauncherButton.class, "LAUNCHER_LIB", "Remove Launcher button from activity " + activity);
        // The pending coach-mark add is cancelled while containerView is still set, because
        // cancelPendingAdd uses it.
        cancelPendingAdd();
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final List<View> children = new ArrayList<View>();
        // The original children are collected from the dragLayer and returned to the decor view
        // with their layout params, undoing attachToActivity.
        for (int i = 0; i < dragLayer.getChildCount(); i++) {
            children.add(dragLayer.getChildAt(i));
        }
        dragLayer.removeAllViews();
        containerView.removeAllViews();
        // The listener is removed so the detached container no longer schedules checks.
        containerView.removeOnLayoutChangeListener(layoutChangeListener);
        decorView.removeView(containerView);
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            decorView.addView(children.get(i), child.getLayoutParams());
        }
        // Clearing these makes findButton return null and marks the instance as detached; the
        // positioner is kept.
        coachMarkContainer = null;
        dragLayer = null;
        containerView = null;
        setActivity(null);
    }

    /**
     * Searches the container's whole hierarchy by id, so it returns null while detached or before
     * createButton has run.
     */
    private View findButton() {
        return containerView == null ? null : containerView.findViewById(R.id.launchpad_button);
    }

    /**
     * The button starts invisible, and refreshVisibility reveals it once it is placed and no coach
     * mark is pending. Icons are requested before the first applyCustomizationIcon, which falls
     * back to the default selector until both customization icons are available.
     */
    private View createButton() {
        CustomizationManager.getInstance().requestIcons(ScreenUtils.getIconDensity(activity));
        ImageButton button = (ImageButton) LayoutInflater.from(activity).inflate(R.layout.launchpad_button, null);
        button.setAlpha(transparency);
        button.setVisibility(View.INVISIBLE);
        applyCustomizationIcon(button);

        final int buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.launcher_button_size);
        // Factory params size the button as a square; its position is set later through margins in
        // setButtonPosition.
        containerView.addView(button, getLayoutFactory().createDependentLayoutParams(buttonSize, buttonSize));

        // One listener covers both sides: touches on the button start the drag, and the container
        // receives the drag events that move it.
        DragTouchListener listener = new DragTouchListener(button);
        button.setOnTouchListener(listener);
        containerView.setOnDragListener(listener);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLaunchPad();
            }
        });
        return button;
    }

    private void openLaunchPad() {
        // The launch pad opens without a transition animation and is started for a result using
        // the hosting app's request code.
        Intent intent = new Intent(activity, LaunchPadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Touch is blocked for 300 ms so a second tap cannot open the launch pad twice; the flag
        // is cleared on the same window even if its activity has stopped or been replaced.
        activity.startActivityForResult(intent, HostingApp.getInstance().getHostingAppRequestCode());
        // Block touches briefly while the launch pad opens
        final Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }, 300);
    }

    /**
     * Builds the coach mark inside a full-size RelativeLayout but does not add it yet;
     * scheduleCoachMarkAdd inserts it once a positioner exists.
     */
    private void showCoachMark() {
        if (coachMarkContainer != null) {
            return; // already shown
        }
        coachMarkContainer = new RelativeLayout(activity);
        final View coachMark = LayoutInflater.from(activity).inflate(R.layout.launchpad_coachmark, null);
        coachMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a click that arrives after the container has been cleared.
                if (coachMarkContainer == null) {
                    return;
                }
                // Saving first means computeVisibility no longer sees a pending coach mark, so the
                // setVisibilityFlag call below can reveal the button.
                CoachMarkStore.markCoachMarkShown(1);
                // The one-shot transition animates this removal and then removes itself.
                coachMarkContainer.setLayoutTransition(new NoFlickerLayoutTransition());
                coachMarkContainer.removeView(coachMark);
                containerView.removeView(coachMarkContainer);
                coachMarkContainer = null;
                setVisibilityFlag(true);
            }
        });
        coachMarkContainer.addView(coachMark, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scheduleCoachMarkAdd();
    }

    private void scheduleCoachMarkAdd() {
        // Replaces any earlier pending add, so only one is queued.
        cancelPendingAdd();
        pendingAddRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable reposts itself every 200 ms, and pendingAddRunnable still refers to
                // it during that time, so cancelPendingAdd can stop the retries.
                if (positioner == null) {
                    // View is not positioned yet
                    containerView.postDelayed(this, 200);
                    return;
                }
                pendingAddRunnable = null;
                if (containerView == null) {
                    return;
                }
                // Only this add is animated, because the transition then removes itself from the
                // container.
                containerView.setLayoutTransition(new NoFlickerLayoutTransition());
                // Sized to the positioner's anchor size, and resized again on each later window
                // check.
                containerView.addView(coachMarkContainer, getCoachMarkLayoutParams());
            }
        };
        containerView.postDelayed(pendingAddRunnable, 200);
    }

    /**
     * Needs a positioner; both callers reach it only after one exists.
     */
    private ViewGroup.LayoutParams getCoachMarkLayoutParams() {
        final Size anchorSize = positioner.getAnchorSize();
        return getLayoutFactory().createLayoutParams(anchorSize.getWidth(), anchorSize.getHeight());
    }

    /**
     * Uses containerView, so it must run while attached.
     */
    private void cancelPendingAdd() {
        if (pendingAddRunnable != null) {
            containerView.removeCallbacks(pendingAddRunnable);
            pendingAddRunnable = null;
        }
    }

    /**
     * Debounces the check: each call drops the queued check and posts a new one, so a burst of
     * layout changes leads to a single check 100 ms after the last change.
     */
    private void scheduleUpdate() {
        containerView.removeCallbacks(positionCheckRunnable);
        containerView.postDelayed(positionCheckRunnable, 100);
    }

    private void checkWindowPosition() {
        if (containerView == null) {
            return;
        }
        final Rect frame = new Rect();
        containerView.getWindowVisibleDisplayFrame(frame);
        // The window counts as not ready when the visible frame is empty or ends above 80% of the
        // container height; for example, a 2000 px container with frame bottom 1500 (below 1600)
        // is checked again in 100 ms.
        if ((frame.width() == 0 && frame.height() == 0) || frame.bottom < containerView.getHeight() * 0.8) {
            // Window is not properly initialized yet, re-run update process
            scheduleUpdate();
            return;
        }
        if (positioner == null) {
            createPositioner();
        }
        // The positioner gets the visible frame size and the clamped top-left offset, and reports
        // back through the callback set in createPositioner.
        positioner.show(new Size(frame.width(), frame.height()), computeOffset(frame));
        // Keeps a coach mark that is already added matched to the current anchor size.
        if (coachMarkContainer != null) {
            coachMarkContainer.setLayoutParams(getCoachMarkLayoutParams());
        }
    }

    /**
     * Each edge is kept only if it is within 50 dp: if 50 dp is 100 px, a frame at left 120 and
     * top 48 gives the offset (0, 48).
     */
    private Size computeOffset(Rect frame) {
        // Use coordinates of the top left corner of window as update offset
        // but skip offset if it's too big
        return new Size(frame.left > DisplayUtils.dpToPx(50.0f, activity) ? 0 : frame.left,
                frame.top > DisplayUtils.dpToPx(50.0f, activity) ? 0 : frame.top);
    }

    /**
     * The padding becomes the positioner's border and the button size its extra space; the
     * callback moves the button only for valid positions but re-evaluates visibility every time,
     * because isPositioned feeds computeVisibility.
     */
    private void createPositioner() {
        positioner = PopupPositioner.builder()
                .setBorder(buttonPadding)
                .setExtraSpace(buttonSize)
                .setCallback(new PopupPositioner.PopupPositionListener() {
                    @Override
                    public void onPositionChanged(Point newPos, boolean valid) {
                        if (valid) {
                            setButtonPosition(newPos.getX(), newPos.getY());
                        }
                        refreshVisibility();
                        Logger.i(LauncherButton.class, "LAUNCHER_LIB", "onPositionUpdated pos: " + newPos + ", valid: " + valid);
                    }
                })
                .build();
    }

    private void setButtonPosition(int x, int y) {
        final View button = findButton();
        if (button == null) {
            return;
        }
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        // In RTL the right margin is computed so that the button's left edge still lands at x:
        // with a 1080 px container, x of 100 and a 150 px button, the right margin is 830.
        if (ScreenUtils.isRtl(containerView)) {
            params.setMargins(0, y, containerView.getWidth() - x - button.getWidth(), 0);
        } else {
            params.setMargins(x, y, 0, 0);
        }
        // Clears any vertical translation so that the margins alone decide the position.
        button.setTranslationY(0);
        button.setLayoutParams(params);
    }

    /**
     * Visible only when all three hold: no pending launcher coach mark, the static flag set, and
     * the positioner has placed the button; otherwise INVISIBLE, which keeps the button's layout
     * space.
     */
    private int computeVisibility() {
        boolean coachMarkPending = CoachMarkStore.isCoachMarkPending(1);
        boolean positioned = positioner != null && positioner.isPositioned();
        return coachMarkPending || !visible || !positioned ? View.INVISIBLE : View.VISIBLE;
    }

    /**
     * Writes the static flag shared by every instance, then refreshes this instance's button.
     */
    private void setVisibilityFlag(boolean visible) {
        LauncherButton.visible = visible;
        refreshVisibility();
    }

    private void refreshVisibility() {
        final View button = findButton();
        if (button == null) {
            return;
        }
        int visibility = computeVisibility();
        // Visibility is changed and logged only when it differs, so repeated refreshes stay quiet.
        if (button.getVisibility() != visibility) {
            Logger.i(LauncherButton.class, "LAUNCHER_LIB", "Launcher Button: set visible to " + (visibility == View.VISIBLE));
            button.setVisibility(visibility);
        }
    }

    public void setTransparency(float value) {
        // Zero falls back to 0.9, so a button created later is not fully transparent either.
        transparency = value == 0.0f ? 0.9f : value;
        final View button = findButton();
        if (button != null) {
            button.setAlpha(transparency);
        }
    }

    public float getTransparency() {
        return transparency;
    }

    public void applyCustomizationIcon(ImageButton button) {
        if (button == null) {
            return;
        }
        // Customization needs both the active and the idle icon for the current density; if either
        // is missing, or customization is off, the default selector is used.
        if (CustomizationManager.getInstance().isEnabled()) {
            final ScreenUtils.IconDensity density = ScreenUtils.getIconDensity(activity);
            final Drawable activeIcon = CustomizationManager.getInstance().getIcon(density, IconStorage.IconVariant.ACTIVE);
            final Drawable idleIcon = CustomizationManager.getInstance().getIcon(density, IconStorage.IconVariant.IDLE);
            if (activeIcon != null && idleIcon != null) {
                Logger.i(this, "Customization Service", "Customization icon applied successfully");
                StateListDrawable states = new StateListDrawable();
                // The pressed state goes first because StateListDrawable uses the first matching
                // entry, and the empty state set matches any state, so it must come last.
                states.addState(new int[]{android.R.attr.state_pressed}, activeIcon);
                states.addState(new int[]{}, idleIcon);
                button.setImageDrawable(states);
                return;
            }
            Logger.w(this, "Customization Service", "Failed to apply customization : load icons for " + density + " failed");
        }
        button.setImageResource(R.drawable.launchpad_icon_selector);
    }

    /**
     * Turns a move of more than 25 dp from the touch-down point into a drag, and passes the
     * pointer position to the positioner while the drag runs over the container.
     */
    private class DragTouchListener implements View.OnDragListener, View.OnTouchListener {

        /**
         * Identity token passed as the drag's local state; onDrag ignores drags that carry
         * anything else.
         */
        private final Object dragLocalState = new Object();
        private final View anchorView;
        private float downX, downY;

        public DragTouchListener(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Returning false on touch-down and on small moves lets the button's click
                // handling still run, so a tap opens the launch pad.
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);
                    // A move past 25 dp on either axis starts the drag, and the move is then
                    // consumed.
                    if (dx > DisplayUtils.dpToPx(25.0f, activity) || dy > DisplayUtils.dpToPx(25.0f, activity)) {
                        // The button itself follows the finger, so the shadow is an empty 1x1 one:
                        // a 0x0 shadow throws on hosts targeting API 28 and above.
                        v.startDrag(dragClipData, new View.DragShadowBuilder() {
                            @Override
                            public void onProvideShadowMetrics(android.graphics.Point size, android.graphics.Point touch) {
                                size.set(1, 1);
                            }
                        }, dragLocalState, 0);
                        return true;
                    }
            }
            return false;
        }

        @Override
        public boolean onDrag(View v, final DragEvent event) {
            // Handles only drags started by this listener.
            if (event.getLocalState() != dragLocalState) {
                return false;
            }
            switch (event.getAction()) {
                // Returning true for STARTED is what lets the container receive the later location
                // events.
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Centers the button on the pointer: a pointer at (300, 500) with a 100x100
                    // button gives the point (250, 450).
                    positioner.updateBounds(new Point((int) event.getX() - anchorView.getWidth() / 2, (int) event.getY() - anchorView.getHeight() / 2));
                    return true;
            }
            return false;
        }
    }
}
