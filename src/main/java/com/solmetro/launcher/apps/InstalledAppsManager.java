/*
 * Keeps the set of apps the launcher shows and tells repository listeners whenever it changes.
 * Installed and removed events from the event bus add or drop one app, while syncPackages adds in
 * bulk. Each change pushes a read-only view of the set through notifyListeners: once per event, or
 * once per sync batch.
 */
package com.solmetro.launcher.apps;

import android.content.Context;

import com.solmetro.launcher.util.EventBus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InstalledAppsManager extends Repository<AppInfo> {
    private final Set<AppInfo> apps = new HashSet<AppInfo>();
    private final String ownPackage;

    private final PackageCollector packageSource;
    final AppInfoLoader loader;

    private final EventBus.Listener<PackageEventReceiver.PackageEvent> packageListener = new EventBus.Listener<PackageEventReceiver.PackageEvent>() {
        @Override
        public void onEvent(PackageEventReceiver.PackageEvent packageEvent) {
            String packageName = packageEvent.getPackageName();
            // Other event types fall through the switch and are ignored.
            switch (packageEvent.getType()) {
                case GD_PACKAGE_INSTALLED:
                    addPackage(packageName);
                    break;
                case GD_PACKAGE_REMOVED:
                    removePackage(packageName);
                    break;
            }
        }
    };

    public InstalledAppsManager(final Context context, final PackageCollector packageSource) {
        this.packageSource = packageSource;
        this.ownPackage = context.getPackageName();

        this.loader = new AppInfoLoader(context);

        // The receiver is registered with the same collector used by syncPackages; the listener
        // then subscribes to package events on the GD_PACKAGES_UPDATE channel.
        PackageEventReceiver.getInstance().register(context, packageSource);
        EventBus.subscribe(packageListener, PackageEventReceiver.PackageEvent.class, "GD_PACKAGES_UPDATE");
    }

    private void removePackage(String packageName) {
        AppInfo info = findApp(packageName);
        if (info == null) return;

        apps.remove(info);
        notifyAppsChanged();
    }

    private void addPackage(String packageName) {
        // Packages already present are skipped, so a repeated install event neither reloads nor
        // notifies.
        if (containsPackage(packageName)) return;

        AppInfo info = loader.loadAppInfo(packageName);
        if (info == null) return;

        apps.add(info);
        notifyAppsChanged();
    }

    private boolean containsPackage(String packageName) {
        return findApp(packageName) != null;
    }

    /**
     * Linear scan by package name. Since AppInfo equality also uses only the package name, the set
     * holds at most one entry per name.
     */
    private AppInfo findApp(String packageName) {
        for (AppInfo currentApp : apps) {
            if (currentApp.getPackageName().equals(packageName))
                return currentApp;
        }
        return null;
    }

    private void addPackages(Set<String> packages) {
        boolean isChanged = false;

        for (String packageName : packages) {
            if (containsPackage(packageName)) continue;
            AppInfo info = loader.loadAppInfo(packageName);
            if (info == null) continue;
            apps.add(info);
            isChanged = true;
        }

        // One notification per batch, and none when nothing was added.
        if (isChanged)
            notifyAppsChanged();
    }

    private void notifyAppsChanged() {
        notifyListeners(fetch());
    }

    @Override
    public Collection<AppInfo> fetch() {
        return Collections.unmodifiableSet(apps);
    }

    /**
     * Starts from the launcher's own package, lets the collector add more, then loads only names
     * not yet held. Apps missing from the result are not removed here; that happens only through
     * removed events.
     */
    public void syncPackages() {
        Set<String> newPackages = new HashSet<String>();
        newPackages.add(ownPackage);
        packageSource.collectPackages(newPackages);

        addPackages(newPackages);
    }
}
