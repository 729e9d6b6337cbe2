/*
 * Listens for package-added and package-removed broadcasts and republishes those about
 * service-provider packages on the EventBus topic "GD_PACKAGES_UPDATE". register must run before
 * events count: it stores the PackageCollector, fills the set of known service packages and
 * registers for both actions with the "package" data scheme. On install the set is collected again
 * before the membership test, so a newly installed provider is recognised. On removal the package
 * must already be in the set, and it is dropped from it.
 */
package com.solmetro.launcher.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.Logger;

import java.util.HashSet;
import java.util.Set;

public class PackageEventReceiver extends BroadcastReceiver {

    public static class PackageEvent{
        private final String packageName;
        private final PackageEventType type;

        public PackageEvent(String packageName, PackageEventType type) {
            this.packageName = packageName;
            this.type = type;
        }

        public PackageEventType getType() {
            return type;
        }

        public String getPackageName() {
            return packageName;
        }
    }
    private static volatile PackageEventReceiver instance = null;


    private PackageEventReceiver() {

    }

    /**
     * One shared receiver; register is called on this instance.
     */
    public static synchronized PackageEventReceiver getInstance(){

        if (null == instance) {

            synchronized (PackageEventReceiver.class) {
                if (null == instance) {
                    instance = new PackageEventReceiver();
                }
            }
        }

        return instance;
    }

    private PackageCollector packageCollector = null;
    private final Set<String> servicePackages = new HashSet<String>();

    public void register(Context context ,PackageCollector packageCollector){
        this.packageCollector = packageCollector;
        // The collector fills the set in place before the receiver is registered, so the earliest
        // events already find it populated.
        packageCollector.collectPackages(servicePackages);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Make sure we have packageCollector callback to publish GD packages
        if (packageCollector==null){
            return;
        }
        String action = intent.getAction();
        // With the "package" scheme the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();

        // Track events only applied for service providers apps
        if( !ServiceProviderPackages.isValidPackage(packageName) ) {
            Logger.info(PackageEventReceiver.class,
                    "[Package Manager Event] Invalid package name received. Skipped.");
            return;
        }

        // Any action other than ADDED counts as removal; the filter admits only ADDED and REMOVED.
        PackageEventType event = action.equals (Intent.ACTION_PACKAGE_ADDED)?
                  PackageEventType.GD_PACKAGE_INSTALLED:
                  PackageEventType.GD_PACKAGE_REMOVED;

        if (event == PackageEventType.GD_PACKAGE_INSTALLED){
            // Collected again on install because the new package would not be in the set yet.
            servicePackages.clear ();
            packageCollector.collectPackages(servicePackages);
        }

        // A removed package is still in the set from earlier collection; packages never collected
        // are ignored.
        if( !servicePackages.contains(packageName) ) {
            Logger.info(PackageEventReceiver.class,
                      "[Package Manager Event] Package " + packageName +
                      " is not in service providers list");
            return;
        }

        if (event == PackageEventType.GD_PACKAGE_REMOVED) {
            servicePackages.remove(packageName);
        }

        Logger.info(PackageEventReceiver.class,
                "[Package Manager Event] package: "+  packageName +", event: " + event);

        EventBus.post(new PackageEvent(packageName, event), "GD_PACKAGES_UPDATE");
    }

    enum PackageEventType {
        GD_PACKAGE_REMOVED, GD_PACKAGE_INSTALLED
    }

}
