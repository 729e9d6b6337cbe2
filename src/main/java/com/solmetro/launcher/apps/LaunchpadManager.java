/*
 * Singleton that turns installed apps into launcher entries. A repository change becomes a list of
 * LaunchItems, one per app and action type, and prepareActions expands them into app entries and
 * policy-filtered GoodAppSections. Regular entries go to the personalization cache as pinned
 * items, and urgent sections go to the quick-action adapter. Policy and entitlement changes re-run
 * the expansion from the saved LaunchItems, and web apps loaded by WebAppsManager go into the same
 * cache. Policy storage also backs the marker store that the ordering manager uses.
 */
package com.solmetro.launcher.apps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.R;
import com.solmetro.launcher.marker.MarkerServiceImpl;
import com.solmetro.launcher.personalization.ListRepository;
import com.solmetro.launcher.personalization.OrderingRepository;
import com.solmetro.launcher.personalization.PersonalizationManager;
import com.solmetro.launcher.ordering.ListCallback;
import com.solmetro.launcher.ordering.LocalOrderingStore;
import com.solmetro.launcher.ordering.OrderingManager;
import com.solmetro.launcher.policy.AppStorePolicyFilter;
import com.solmetro.launcher.policy.EntitlementChecker;
import com.solmetro.launcher.policy.PolicyChangeListener;
import com.solmetro.launcher.policy.PolicyManager;
import com.solmetro.launcher.util.CollectionUtils;
import com.solmetro.launcher.util.GdServiceUtils;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.ScreenUtils;
import com.solmetro.launcher.webapps.WebAppsCallback;
import com.solmetro.launcher.webapps.WebAppsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LaunchpadManager implements PolicyChangeListener, WebAppsCallback {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built manager.
     */
    private static volatile LaunchpadManager instance;
    private final InstalledAppsManager repository;
    private final Context context;
    /**
     * Static and filled by the first constructor; it stays null until a manager exists.
     */
    private static String appLabel = null;
    private final MarkerServiceImpl bridge;
    /**
     * The last LaunchItems built from the repository; null until the first change, and
     * onPoliciesChanged uses that null to choose a full rebuild.
     */
    private List<LaunchItem> sections;
    private PersonalizationManager sectionCache;
    private final OrderingManager actionsProvider;

    private BaseAdapter adapter;
    /**
     * The SectionAdapter's backing list; applyActions refills it in place so the adapter sees
     * every update.
     */
    private ArrayList<LauncherItem> quickActions = new ArrayList<LauncherItem>();
    private PolicyManager policyChecker;
    private AppStorePolicyFilter entitlementChecker;
    /**
     * Starts immediate so the first result appears at once; the immediate updater swaps itself out
     * after one use.
     */
    private UpdateCallback updateCallback = new ImmediateUpdater();

    private interface UpdateCallback {
        void apply(ArrayList<LauncherItem> actions, ArrayList<LauncherItem> urgentActions);
    }

    private class ImmediateUpdater implements UpdateCallback {
        @Override
        public void apply(ArrayList<LauncherItem> actions, ArrayList<LauncherItem> urgentActions) {
            applyActions(actions, urgentActions);
            // After this swap only the very first update runs on the calling thread; every later
            // one is posted to the main looper.
            updateCallback = new DeferredUpdater();
        }
    }

    private class DeferredUpdater implements UpdateCallback {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ArrayList<LauncherItem> pendingActions = null;
        private ArrayList<LauncherItem> pendingUrgentActions = null;

        private Runnable applyRunnable = new Runnable() {
            @Override
            public void run() {
                applyActions(pendingActions, pendingUrgentActions);
            }
        };

        @Override
        public void apply(ArrayList<LauncherItem> actions, ArrayList<LauncherItem> urgentActions) {
            // Only the newest pair survives, because the queued runnable is removed before
            // posting. Example: three applies before the main thread runs give a single
            // applyActions call with the third pair.
            pendingActions = actions;
            pendingUrgentActions = urgentActions;
            handler.removeCallbacks(applyRunnable);
            handler.post(applyRunnable);
        }
    }

    /**
     * Every call, not only the first, refreshes policies, re-syncs packages, requests a web-app
     * load and refreshes entitlements, so each call can start callbacks.
     */
    public static LaunchpadManager getInstance() {
        if (instance == null) {
            synchronized (LaunchpadManager.class) {
                if (instance == null) {
                    try {
                        final Context context = HostingApp.getInstance().getContext();
                        InstalledAppsManager repository = new InstalledAppsManager(context, new ServiceProviderPackages());
                        AppStorePolicyFilter checker = new AppStorePolicyFilter(EntitlementChecker.getInstance());
                        PolicyManager policyManager = PolicyManager.getInstance();
                        instance = new LaunchpadManager(context, repository, policyManager, checker);
                    } catch (HostingApp.UninitializedException e) {
                        // HostingApp must be initialised before the first call; otherwise the
                        // failure surfaces as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        PolicyManager.getInstance().refreshPolicies();
        instance.refresh();
        instance.checkEntitlements();
        return instance;
    }

    private void checkEntitlements() {
        entitlementChecker.refresh();
    }

    private LaunchpadManager(Context context, final InstalledAppsManager repository, PolicyManager policyManager, AppStorePolicyFilter entitlementChecker) {
        this.context = context;
        this.repository = repository;
        // On a repository change the sections are rebuilt first, and a policy refresh is requested
        // afterwards.
        this.repository.addListener(new Repository.Listener<AppInfo>() {
            @Override
            public void onChanged(Collection<AppInfo> appInfoCollection) {
                Logger.info(LaunchpadManager.class, "LAUNCHER_LIB",
                         "Application repository has changed. Prepare section data.");
                onRepositoryChanged(appInfoCollection);
                Logger.info(LaunchpadManager.class, "LAUNCHER_LIB", "Prepare section data.");
                policyChecker.refreshPolicies();
            }
        });

        LocalOrderingStore store = new LocalOrderingStore();
        this.adapter = new SectionAdapter(quickActions);
        this.policyChecker = policyManager;
        // This manager listens to policy changes and to entitlement changes.
        this.policyChecker.setListener(this);
        this.entitlementChecker = entitlementChecker;
        this.entitlementChecker.setListener(this);
        // Items delivered to the ordering repository are forwarded to the ordering manager built
        // further down.
        OrderingRepository cacheRepository = new OrderingRepository(new ListCallback<LauncherItem>() {
            @Override
            public void onItems(List<LauncherItem> items) {
                actionsProvider.onItems(items);
            }
        });
        sectionCache = new PersonalizationManager(cacheRepository);
        // Markers live in policy storage: saving uploads a policy, loading reads it back and
        // clearing deletes it.
        this.bridge = new MarkerServiceImpl(new MarkerServiceImpl.MarkerStore() {
            @Override
            public void saveMarker(String name, String data) {
                policyChecker.uploadPolicy(name, data);
            }

            @Override
            public String loadMarker(String name) {
                return policyChecker.getMarker(name);
            }

            @Override
            public void clearMarker(String name) {
                policyChecker.deletePolicy(name);
            }
        });
        this.actionsProvider = new OrderingManager(store, bridge, cacheRepository);
        // Policies the server accepted also reach the ordering manager's policy handler.
        this.policyChecker.setInterceptor(this.actionsProvider.createPolicyHandler());
        // Computed once per process from the package manager's label for this application.
        if (appLabel == null) {
            appLabel = this.context.getPackageManager()
                                   .getApplicationLabel(this.context.getApplicationInfo())
                                   .toString();
        }
    }

    @Override
    public void onPoliciesChanged() {
        Logger.info(LaunchpadManager.class, "LAUNCHER_LIB", "Policies updated.");
        // The marker bridge is told about the update before the launch data is rebuilt.
        bridge.notifyServiceUpdated();
        // With saved LaunchItems only the filtering and expansion run again; without them the
        // repository is fetched and the full build runs.
        if (null != sections) {
            Logger.info(LaunchpadManager.class, "LAUNCHER_LIB", "Prepare launch actions data from cache.");
            prepareActions(sections);
        } else {
            Logger.info(LaunchpadManager.class, "LAUNCHER_LIB",
                     "Section cache not exist. Update launch data from application list.");
            onRepositoryChanged(repository.fetch());
        }
    }

    public void refresh() {
        Logger.info(LaunchpadManager.class, "LAUNCHER_LIB", "Refresh applicaitons repository.");
        // Package sync comes first, then a web-app load that is not forced.
        repository.syncPackages();
        requestRefresh(false);
    }

    /**
     * A true flag makes the web-apps manager ask the server even when its cache is recent; the
     * result comes back through onWebAppsLoaded.
     */
    public void requestRefresh(boolean forceReload) {
        WebAppsManager.getInstance()
                      .load(this, forceReload);
    }

    public static String getAppLabel() {
        return appLabel;
    }

    @Override
    public void onWebAppsLoaded(List<LauncherItem> webAppsList) {
        // Web apps enter the cache as app items, apart from the pinned items that applyActions
        // sets.
        sectionCache.setAppItems(webAppsList);
    }

    private List<LaunchItem> buildLaunchItems(Collection<AppInfo> appsList) {
        return appendLaunchItems(appsList, new ArrayList<LaunchItem>());
    }

    /**
     * Order is kept: apps in collection order, each app's types in array order. Example: an app
     * with sections that counts as a good app yields (pkg,1), (pkg,3), (pkg,2).
     */
    private List<LaunchItem> appendLaunchItems(Collection<AppInfo> appsList, List<LaunchItem> items) {
        for (AppInfo appInfo : appsList) {
            for (int actionType : getSectionTypes(appInfo)) {
                addLaunchItem(actionType, appInfo, items);
            }
        }
        return items;
    }

    private void addLaunchItem(int actionType, AppInfo appInfo, List<LaunchItem> actionsList) {
        actionsList.add(new LaunchItem(appInfo.getPackageName(), actionType, appInfo));
    }

    // Action types: 0 the app itself, 1 sections, 2 urgent sections, 3 restricted sections
    private int[] getSectionTypes(AppInfo appInfo) {
        final int all[] = {1, 3, 2};
        final int appOnly[] = {0};
        final int appAndUrgent[] = {0, 2};

        // The hosting app's own package counts as a good app even when isGoodApp is false.
        boolean goodApp = context.getPackageName()
                                 .equals(appInfo.getPackageName()) || appInfo.isGoodApp();
        // With sections, a good app gets {1,3,2} and any other app {0}. Without sections, urgent
        // sections give {0,2}, and otherwise {0}. A good app with sections therefore gets no plain
        // app entry.
        return appInfo.hasSections() ? goodApp ? all : appOnly : appInfo.hasUrgentSections() ? appAndUrgent : appOnly;
    }

    /**
     * Drops the appstore section from a package accepted by isGoodAccessPackage, but only when the
     * hard-coded agent package also supplies an appstore section; if several match, only the last
     * one seen is removed.
     */
    void removeGoodAccessSection(ArrayList<LauncherItem> sections) {
        boolean foundAgentAppStoreSection = false;
        boolean foundGoodAccessAppStoreSection = false;
        LauncherItem goodAccess = null;
        for (LauncherItem section : sections) {
            if (section.getActivityName()
                       .equals("appstore")) {
                if (section.getPackageName()
                           .equals("com.solmetro.android.gdagent")) {
                    foundAgentAppStoreSection = true;
                } else if (GdServiceUtils.isGoodAccessPackage(section.getPackageName())) {
                    foundGoodAccessAppStoreSection = true;
                    goodAccess = section;
                }
            }
        }
        if (foundGoodAccessAppStoreSection && foundAgentAppStoreSection) {
            sections.remove(goodAccess);
            Logger.debug(LaunchpadManager.class, "LAUNCHER_LIB",
                     "Remove good access Appstore section from the updated section list!");
        }
    }

    private void prepareActions(List<LaunchItem> sections) {
        ArrayList<LauncherItem> actions = new ArrayList<LauncherItem>();
        ArrayList<LauncherItem> urgentActions = new ArrayList<LauncherItem>();
        // Counter used only for the debug log's order numbers.
        int i = 1;
        Logger.debug(LaunchpadManager.class, "LAUNCHER_LIB", "prepare launcher action data ****************");
        for (LaunchItem action : sections) {
            final AppInfo item = action.getItem();
            Logger.debug(LaunchpadManager.class, "LAUNCHER_LIB",
                     item.getPackageName() + " " + action.getActionType() + " order =" + i++);
            // Urgent sections go to urgentActions for the quick-action adapter; restricted
            // sections, ordinary sections and app entries go to actions in LaunchItem order.
            // Unknown types add nothing.
            switch (action.getActionType()) {
                case 2:
                    convertSections(item.getUrgentSections(), urgentActions);
                    break;

                case 3:
                    convertSections(item.getRestrictedSections(), actions);
                    break;

                case 1:
                    convertSections(item.getSections(), actions);
                    break;

                case 0:
                    actions.add(new PackageAppItem(item));
                    break;
            }
        }

        // Only the regular list is pruned; urgent actions are left as they are.
        removeGoodAccessSection(actions);

        // Goes through the current updater, so after the first call the lists reach applyActions
        // later, on the main looper.
        updateCallback.apply(actions, urgentActions);
    }

    private void onRepositoryChanged(Collection<AppInfo> appsCollection) {
        sections = buildLaunchItems(appsCollection);
        prepareActions(sections);
    }

    private void convertSections(List<AppDescriptor> descriptors, ArrayList<LauncherItem> target) {
        // reject drops every descriptor for which PolicyFilter returns true; the survivors become
        // GoodAppSections appended to target in their original order.
        List<LauncherItem> sections = CollectionUtils.mapList(CollectionUtils.reject(descriptors, new PolicyFilter()),
                                                              new CollectionUtils.Mapper<AppDescriptor, LauncherItem>() {
                                                                  @Override
                                                                  public LauncherItem apply(AppDescriptor descriptor) {
                                                                      return new GoodAppSection(descriptor);
                                                                  }
                                                              });
        target.addAll(sections);
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public ListRepository getCache() {
        return sectionCache.getRepository();
    }

    public OrderingManager getActionsProvider() {
        return actionsProvider;
    }

    public int getAdapterCount() {
        return countItems(adapter);
    }

    private static int countItems(BaseAdapter adapter) {
        return adapter == null ? 0 : adapter.getCount();
    }

    private static View createQuickActionView(LauncherItem section, View convertView, Context context) {
        // Both view builders reuse convertView whichever mode created it, and both inflate the
        // same layout.
        View layout = convertView != null ? convertView : LayoutInflater.from(context)
                                                                        .inflate(R.layout.launchpad_quick_action_item,
                                                                                 null);
        ImageView badge = layout.findViewById(R.id.quickActionItemImage);
        badge.setImageDrawable(section.getIcon());
        GDTextView label = layout.findViewById(R.id.quickActionItemText);
        label.setText(section.getLabel());
        return layout;
    }

    private static View createIconView(LauncherItem section, View convertView, Context context) {
        View layout = convertView != null ? convertView : LayoutInflater.from(context)
                                                                        .inflate(R.layout.launchpad_quick_action_item,
                                                                                 null);
        ImageView badge = layout.findViewById(R.id.quickActionItemImage);
        badge.setImageDrawable(section.getIcon());
        return layout;
    }

    private void applyActions(ArrayList<LauncherItem> items, ArrayList<LauncherItem> urgentItems) {
        Logger.info(LaunchpadManager.class, "Launch action data updated.");
        // The cache receives an unmodifiable view over the freshly built list.
        sectionCache.setPinnedItems(Collections.unmodifiableList(items));
        quickActions.clear();
        // quickActions is the adapter's own list, so the urgent items are copied into it rather
        // than replacing it.
        quickActions.addAll(Collections.unmodifiableList(urgentItems));
        // Deferred updates reach this on the main looper; the first, immediate one runs on
        // whatever thread called prepareActions.
        adapter.notifyDataSetChanged();
    }

    private class SectionAdapter extends BaseAdapter {
        private List<LauncherItem> items;

        public SectionAdapter(List<LauncherItem> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LauncherItem item = (LauncherItem) getItem(position);
            // Icon-only mode leaves the text unset, but the label is still set as the content
            // description.
            View row = ScreenUtils.isIconOnly(context) ? createIconView(item, convertView, context) : createQuickActionView(item, convertView, context);
            row.setContentDescription(item.getLabel());
            return row;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }
    }

    /**
     * Returns true to reject: the policy check runs first, then the entitlement check, and failing
     * either drops the section.
     */
    private class PolicyFilter implements CollectionUtils.Predicate<AppDescriptor> {
        @Override
        public Boolean apply(AppDescriptor item) {
            if (!policyChecker.isPolicyEnabled(item)) {
                Logger.info(PolicyManager.class,
                         "Section " + item + " not permitted due to policies.");
                return true;
            }

            if (!entitlementChecker.isAllowed(item)) {
                Logger.info(PolicyManager.class,
                         "Section " + item + " not permitted. Current user ain't entitled for this feature.");
                return true;
            }

            return false;
        }
    }
}
