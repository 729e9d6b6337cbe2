/*
 * Loads the resources of another installed package by name, then rebuilds them on that package's
 * asset manager with this context's display metrics and configuration.
 */
package com.solmetro.launcher.appresources;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

public class ResourceLoader {

    /**
     * Throws NameNotFoundException when no package of that name is installed.
     */
    public static Resources getResourcesForPackage(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return createResources(context, context.getPackageManager().getResourcesForApplication(packageName));
    }

    // Rebuilds the resources with this context's display metrics and configuration
    private static Resources createResources(Context context, Resources resources) {
        AssetManager asset = resources.getAssets();
        Configuration configuration = context.getResources().getConfiguration();
        return new Resources(asset, context.getResources().getDisplayMetrics(), configuration);
    }

}
