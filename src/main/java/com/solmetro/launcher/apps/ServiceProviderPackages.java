/*
 * Supplies package names of the service providers reported by the GD runtime, filtering out blank
 * names and one excluded package.
 */
package com.solmetro.launcher.apps;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDServiceProvider;

import com.solmetro.launcher.util.GdServiceUtils;
import com.solmetro.launcher.util.Logger;

import java.util.Set;
import java.util.Vector;

public class ServiceProviderPackages implements PackageCollector {
    /**
     * Also used by AppInfoLoader to accept a resources package named in meta-data.
     */
    public static boolean isValidPackage(String packageName) {
        return packageName != null && !packageName.trim().isEmpty() && !"com.solmetro.android.gfe".equals(packageName);
    }

    @Override
    public void collectPackages(Set<String> packageNames) {
        if (packageNames == null) return;

        Vector<GDServiceProvider> providers = GDAndroid.getInstance().getServiceProviders();

        // With no provider list the caller's set is left as it was.
        if (providers == null) {
            Logger.warn(ServiceProviderPackages.class, "providers are null, launcher doesn't show any apps or sections");
            return;
        }

        for (GDServiceProvider serviceProvider : providers) {
            String packageName = GdServiceUtils.getProviderAddress(serviceProvider);
            Logger.debug(ServiceProviderPackages.class, "provider list item packagename = " + packageName +
                    " provider identifier = " + serviceProvider.getIdentifier());

            if (!isValidPackage(packageName)) continue;

            // The set drops duplicates when providers share a package.
            packageNames.add(packageName);
        }
    }
}
