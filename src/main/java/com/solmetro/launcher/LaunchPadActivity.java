/*
 * Shows the Launchpad screen, but only while HostingApp reports the Launcher as authorized:
 * onCreate finishes at once otherwise, and the auth listener finishes the activity when
 * authorization is later lost. onCreate builds the profile fragment, the apps grid with drag
 * reordering, the tabs and the drag-mode popup menu, in an order that matters.
 * TabStrategy.refreshTabState fills the tabs list before setupTabs walks it, and setupTabs sets
 * closeButton before restoreDragMode can call setDragMode, which uses it. currentSection,
 * restoringState and wasPaused are shared by onTouch, the lifecycle callbacks and
 * TabEntry.setTabSelected to decide whether selecting a tab opens it or toggles back to the
 * landing section.
 */
package com.solmetro.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.solmetro.gd.GDAndroid;
import com.solmetro.launcher.apps.LaunchpadManager;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.customization.CustomizationManager;
import com.solmetro.launcher.customization.IconStorage;
import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.ScreenUtils;
import com.solmetro.launcher.view.LaunchpadAppsAdapter;
import com.solmetro.launcher.view.touch.DragHandler;
import com.solmetro.launcher.view.touch.TouchCallback;

import java.util.LinkedList;

/**
 * {@link Activity} displaying Launchpad interface.
 */
public class LaunchPadActivity extends Activity implements View.OnTouchListener {
    /**
     * Filled by the chosen TabStrategy during onCreate. It holds an APPS entry on tablets and, on
     * phones, a NEW entry only when the apps manager has items.
     */
    private final LinkedList<TabEntry> tabs = new LinkedList<TabEntry>();
    /**
     * True during onCreate only when there is saved state, and cleared at the end of setupTabs.
     * While true, reselecting the current tab keeps it open instead of toggling it closed.
     */
    private boolean restoringState;
    /**
     * Set in onPause and cleared in onResume, after onResume has reapplied the tab selection
     * without toggling it.
     */
    private boolean wasPaused;
    private String currentSection;
    private View settingsTab;
    private ImageButton closeButton;
    private RecyclerView appsRecyclerView;
    private LaunchpadAppsAdapter appsAdapter;
    private View profileRow;
    private View quickActionsContainer;
    private View dragModeTopView;
    private View dragModeTopViewLandscape;
    private View finishDragModeButton;
    private View createNewView;
    private View popupMenuOrigin;
    private PopupMenu popupMenu;
    private LaunchpadManager appsManager;
    private ItemTouchHelper dragHelper;

    /**
     * Read by finish() to choose the exit animation. Back and close touches set it to true, and
     * onUserLeaveHint sets it to false.
     */
    private boolean animateExit;
    /**
     * Receives the value posted by HostingApp.setAuthorized. A false value closes the Launchpad.
     */
    private final EventBus.Listener<Boolean> authListener = new EventBus.Listener<Boolean>() {
        @Override
        public void onEvent(Boolean data) {
            if (!data) finish();
        }
    };

    /**
     * The grid adapter calls these. A drag start switches to drag mode without animation and a
     * drag end returns to normal mode with animation. onTouchDown needs dragHelper, which
     * setupRecyclerView creates.
     */
    private DragHandler dragListener = new DragHandler() {
        @Override
        public void onDragStart() {
            setDragMode(false);
        }

        @Override
        public void onDragEnd() {
            setNormalMode(true);
        }

        @Override
        public void onTouchDown(RecyclerView.ViewHolder viewHolder) {
            dragHelper.startDrag(viewHolder);
        }
    };

    /**
     * Null items are ignored, so a click on an entry with no item does nothing.
     */
    private LaunchpadAppsAdapter.AppClickListener adapterListener = new LaunchpadAppsAdapter.AppClickListener() {

        @Override
        public void onAppClick(LauncherItem item) {
            if (item != null) {
                item.launch(LaunchPadActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so an unauthorized start never inflates the layout or
        // subscribes to events.
        if (!HostingApp.getInstance().isAuthorized()) {
            finish();
            return;
        }

        setContentView(R.layout.launchpad_activity);
        initGDAndroid();
        initAppsManager();
        EventBus.subscribe(authListener, Boolean.class, "gd_authorized_state_changed");
        // A non-null bundle means the activity is being recreated, so setupTabs must not toggle
        // the restored tab closed.
        restoringState = savedInstanceState != null;
        if (currentSection == null) currentSection = "APPS";
        replaceFragment(new ProfileFragment(), R.id.profile_row);
        settingsTab = findViewById(R.id.launchpad_tab_settings);
        settingsTab.setOnTouchListener(this);

        // Tablets keep an APPS tab next to a create_new pane, while phones get a NEW tab that
        // opens its fragment in the details section.
        TabStrategy tabStrategy;
        if (ScreenUtils.isTablet(this)) {
            tabStrategy = new AppsTabStrategy();
        } else {
            tabStrategy = new NewTabStrategy();
        }

        findViewById(R.id.dragModeMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });

        finishDragModeButton = findViewById(R.id.finishDragModeButton);
        finishDragModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the drag-end path so that leaving drag mode by the button and by
                // finishing a drag look the same.
                dragListener.onDragEnd();
            }
        });
        dragModeTopView = findViewById(R.id.dragModeTopView);
        profileRow = findViewById(R.id.profile_row);
        quickActionsContainer = findViewById(R.id.quickActionsContainer);
        dragModeTopViewLandscape = findViewById(R.id.dragModeTopViewLandscape);
        createNewView = findViewById(R.id.create_new);
        popupMenuOrigin = findViewById(R.id.popupMenuOriginPoint);

        // Must run after settingsTab is looked up, because NewTabStrategy changes its layout
        // params. It must also run before setupTabs, which iterates the entries added here.
        tabStrategy.refreshTabState();
        setupRecyclerView();
        setupTabs();
        setupPopupMenu();

        // Runs last because setDragMode touches closeButton and appsAdapter, which are only set by
        // setupTabs and setupRecyclerView.
        restoreDragMode(savedInstanceState);
    }

    /**
     * Hides the profile row, quick actions and close button and shows the drag-mode bars. On
     * tablets create_new becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void setDragMode(boolean animate) {
        finishDragModeButton.setVisibility(View.VISIBLE);
        dragModeTopView.setVisibility(View.VISIBLE);
        profileRow.setVisibility(View.GONE);
        quickActionsContainer.setVisibility(View.GONE);
        dragModeTopViewLandscape.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
        if (ScreenUtils.isTablet(this)) {
            createNewView.setVisibility(View.INVISIBLE);
        }
        appsAdapter.setReorderModeAndNotify(true, animate);
    }

    private void setNormalMode(boolean animate) {
        finishDragModeButton.setVisibility(View.GONE);
        dragModeTopView.setVisibility(View.GONE);
        profileRow.setVisibility(View.VISIBLE);
        quickActionsContainer.setVisibility(View.VISIBLE);
        dragModeTopViewLandscape.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        if (ScreenUtils.isTablet(this)) {
            createNewView.setVisibility(View.VISIBLE);
        }
        appsAdapter.setReorderModeAndNotify(false, animate);
    }

    /**
     * "Restore order" drops the custom ordering and "reload" requests a refresh with true.
     * Returning false reports the click as not consumed.
     */
    private void setupPopupMenu() {
        popupMenu = new PopupMenu(this, popupMenuOrigin);
        popupMenu.inflate(R.menu.drag_mode_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.restore_order) {
                    appsManager.getActionsProvider().clearCustomOrdering();
                } else if (item.getItemId() == R.id.reload) {
                    appsManager.requestRefresh(true);
                }
                return false;
            }
        });
    }

    private void showPopupMenu() {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    private void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    private void setupRecyclerView() {
        // The column count comes from LaunchpadLayoutMetrics for this activity and is fixed for
        // the lifetime of this grid.
        int columns = LaunchpadLayoutMetrics.getColumnCount(this);
        appsRecyclerView = findViewById(R.id.appsRecyclerView);
        appsRecyclerView.setLayoutManager(new GridLayoutManager(this, columns));

        appsAdapter = new LaunchpadAppsAdapter(this, appsManager.getCache(), appsManager.getActionsProvider(), adapterListener, dragListener);
        appsRecyclerView.setAdapter(appsAdapter);

        // The touch helper works through TouchCallback on the same adapter, and drags begin when
        // dragListener.onTouchDown hands it a view holder.
        dragHelper = new ItemTouchHelper(new TouchCallback(appsAdapter));
        dragHelper.attachToRecyclerView(appsRecyclerView);
    }

    private void initGDAndroid() {
        GDAndroid.getInstance().activityInit(this);
    }

    private void initAppsManager() {
        appsManager = LaunchpadManager.getInstance();
    }

    /**
     * Tablets always show the details section. Phones show the landing section when the current
     * section is APPS.
     */
    private void setupTabs() {
        if (ScreenUtils.isTablet(this)) {
            findViewById(R.id.section_details).setVisibility(View.VISIBLE);
        } else if (currentSection.equals("APPS")) {
            showLandingSection();
        }

        // Marks the tab whose name matches currentSection as selected. On a phone with
        // currentSection "APPS", the only entry is NEW, so it is simply deactivated.
        for (TabEntry tab : tabs) tab.setTabSelected(tab.tabName.equals(currentSection));

        // Cleared only after the initial selection, so that from now on a second touch on the open
        // tab toggles back to the landing section.
        restoringState = false;
        wasPaused = false;

        closeButton = findViewById(R.id.launchpad_close);

        // If the customized icon cannot be loaded, a warning is logged and the default close image
        // stays.
        if (CustomizationManager.getInstance().isEnabled()) {
            ScreenUtils.IconDensity density = ScreenUtils.getIconDensity(this);
            Drawable drawable = CustomizationManager.getInstance().getIcon(density, IconStorage.IconVariant.ACTIVE);
            if (drawable != null) {
                closeButton.setImageDrawable(drawable);
            } else {
                Logger.warn(this, "Customization Service",
                        "Failed to apply customization : load icon for " + density + " failed");
            }
        }
        closeButton.setOnTouchListener(this);
        // Starts fully transparent and fades to opaque, so the close button appears gradually.
        closeButton.setAlpha(0f);
        closeButton.animate().alpha(1.0f);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // wasPaused is still true here, so the current tab is reactivated rather than toggled
        // closed. The flag is then cleared for later touches.
        if (wasPaused) for (TabEntry tab : tabs) tab.setTabSelected(tab.tabName.equals(currentSection));
        wasPaused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Posts false while this activity is started and true in onStop, under the event name that
        // HostingApp.setVisible also posts.
        EventBus.post(false, "launcher_visibility_change");
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onStop() {
        EventBus.post(true, "launcher_visibility_change");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // When onCreate returned early because the Launcher was unauthorized, the adapter, list
        // and manager were never set, which is why each is null-checked.
        EventBus.unregister(authListener);
        if (appsAdapter != null) {
            appsAdapter.setReorderMode(false);
        }
        if (appsRecyclerView != null) {
            appsRecyclerView.setAdapter(null);
        }
        if (appsManager != null) {
            appsManager = null;
        }
        dismissPopupMenu();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish. It keeps the current enter animation and plays the dock exit
        // animation only for back and close.
        if (animateExit) overridePendingTransition(0, R.anim.dock_bottom_exit);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Fires when the user leaves the activity, for example by pressing Home. The Launchpad
        // then finishes without the exit animation.
        animateExit = false;
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (appsAdapter != null) {
            // Stores whether the grid is in edit mode, for restoreDragMode to reapply on
            // recreation.
            outState.putBoolean("DRAG_MODE_KEY", appsAdapter.isInEditMode());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        animateExit = true;
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN acts and is consumed. Every other action returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int id = v.getId();
            if (id == R.id.launchpad_close) {
                animateExit = true;
                finish();
            } else if (id == R.id.launchpad_tab_settings) {
                // Sets the result, then asks HostingApp to run the settings callback on the main
                // thread, then closes.
                setResult(LauncherConstants.SETTINGS_BUTTON_CLICKED);
                HostingApp.getInstance().dispatchSettingsCommand();
                finish();
            } else {
                if (id == R.id.launchpad_tab_new) {
                    // An activated NEW tab is currently open. This touch will close it, so the
                    // description is switched to the label for the state the tab is about to
                    // enter.
                    boolean isCloseTab = false;
                    for (int state : v.getDrawableState()) {
                        if (state == android.R.attr.state_activated) {
                            isCloseTab = true;
                            break;
                        }
                    }
                    if (isCloseTab) {
                        v.setContentDescription(v.getResources()
                                .getString(R.string.accessibility_launchpad_tab_new));
                        v.sendAccessibilityEvent(1024);
                    } else {
                        v.setContentDescription(v.getResources()
                                .getString(R.string.accessibility_launchpad_tab_close));
                        v.sendAccessibilityEvent(1024);
                    }
                }
                // Selects the touched tab and deselects the others. setTabSelected decides whether
                // the touched tab opens or toggles closed.
                for (TabEntry tab : tabs) tab.setTabSelected(tab.viewId == id);
            }
            return true;
        }
        return false;
    }

    private void showLandingSection() {
        findViewById(R.id.section_landing).setVisibility(View.VISIBLE);
        findViewById(R.id.section_details).setVisibility(View.INVISIBLE);
    }

    private void showDetailsFragment(Fragment fragment, int containerId) {
        findViewById(R.id.section_landing).setVisibility(View.INVISIBLE);
        findViewById(R.id.section_details).setVisibility(View.VISIBLE);
        replaceFragment(fragment, containerId);
    }

    private void replaceFragment(Fragment fragment, int containerId) {
        FragmentManager fm = getFragmentManager();
        Fragment currentFragment = fm.findFragmentById(containerId);
        // Compares instances, so a freshly created fragment always replaces the current one, even
        // if it is of the same class.
        if (currentFragment != fragment) {
            fm.beginTransaction().replace(containerId, fragment).commit();
        }
    }

    private void restoreDragMode(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("DRAG_MODE_KEY")) {
            // Reapplies drag mode with animation when the saved flag is true. With no saved state
            // or a false flag, normal mode stays.
            setDragMode(true);
        }
    }

    /**
     * Links a tab view to its section name and the fragment it opens. The APPS entry has no
     * fragment.
     */
    private class TabEntry {
        private final Fragment fragment;
        private final String tabName;
        final View view;
        final int viewId;

        private TabEntry(Fragment fragment, String name, View view) {
            this.fragment = fragment;
            this.tabName = name;
            this.view = view;
            this.viewId = view.getId();
        }

        /**
         * On a phone, with currentSection "APPS", touching NEW activates it, shows its fragment
         * and sets currentSection to "NEW". A second touch deactivates it, shows the landing
         * section and resets currentSection to "APPS". During restore or after a pause, the same
         * selection keeps the tab open.
         */
        void setTabSelected(boolean isSelected) {
            if (isSelected) {
                if (tabName.equals(currentSection)
                        && !ScreenUtils.isTablet(LaunchPadActivity.this)
                        && !restoringState
                        && !wasPaused) {
                    view.setActivated(false);
                    showLandingSection();
                    currentSection = "APPS";
                } else {
                    view.setActivated(true);
                    if (!ScreenUtils.isTablet(LaunchPadActivity.this) && tabName == "NEW") {
                        showDetailsFragment(fragment, R.id.section_details);
                    }
                    currentSection = tabName;
                }
            } else {
                view.setActivated(false);
            }
        }

    }

    /**
     * The tab is shown only when the apps manager reports a non-zero adapter count. createFragment
     * binds a new CreateNewFragment to that manager's adapter.
     */
    private abstract class TabStrategy {
        public void refreshTabState() {
            setTabVisible(appsManager.getAdapterCount() != 0);
        }

        protected abstract void setTabVisible(boolean visible);

        Fragment createFragment() {
            CreateNewFragment fragment = new CreateNewFragment();
            fragment.setAdapter(appsManager.getAdapter());
            return fragment;
        }
    }

    /**
     * The create_new pane gets a fresh fragment when visible and becomes INVISIBLE otherwise. The
     * APPS tab is registered either way.
     */
    private class AppsTabStrategy extends TabStrategy {

        @Override
        protected void setTabVisible(boolean visible) {
            final View createNew = findViewById(R.id.create_new);
            if (visible) {
                createNew.setVisibility(View.VISIBLE);
                replaceFragment(createFragment(), R.id.create_new);
            } else {
                createNew.setVisibility(View.INVISIBLE);
            }

            View appsLayout = findViewById(R.id.launchpad_tab_apps_layout);
            appsLayout.setOnTouchListener(LaunchPadActivity.this);
            tabs.add(new TabEntry(null, "APPS", appsLayout));
        }
    }

    /**
     * The NEW tab is registered only when visible, and the settings tab is then centered.
     * Otherwise the settings tab moves to the left-center in a sidebar layout, or to the
     * top-center elsewhere.
     */
    private class NewTabStrategy extends TabStrategy {

        @Override
        protected void setTabVisible(boolean visible) {
            View newTab;
            newTab = findViewById(R.id.launchpad_tab_new);

            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) settingsTab.getLayoutParams();
            if (visible) {
                newTab.setVisibility(View.VISIBLE);
                newTab.setOnTouchListener(LaunchPadActivity.this);
                tabs.add(new TabEntry(createFragment(), "NEW", newTab));

                lp.gravity = Gravity.CENTER;
            } else {
                newTab.setVisibility(View.GONE);
                lp.gravity = ScreenUtils.isSidebarLayout(LaunchPadActivity.this)
                        ? (Gravity.LEFT | Gravity.CENTER_VERTICAL) : (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
            // Needed because the gravity was changed on the existing layout params object, and the
            // change takes effect only on the next layout pass.
            settingsTab.requestLayout();
        }
    }
}
