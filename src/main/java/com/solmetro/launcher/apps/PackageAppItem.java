/*
 * Launcher tile that opens an installed app through its package's launch intent, built from an
 * AppInfo with an empty activity name.
 */
package com.solmetro.launcher.apps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solmetro.launcher.util.Logger;

public class PackageAppItem extends LauncherItem {

    public PackageAppItem(final AppInfo appInfo) {
        super(appInfo.getIcon(), appInfo.getLabel(), appInfo.getPackageName(), "");
    }

    @Override
    public int getType() {
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void launch(final Activity context) {
        // Refuses to launch from a missing activity or from one that is already finishing.
        if (context == null || context.isFinishing()) {
            Logger.info(PackageAppItem.class, "Failed to launch application. Launching context is not valid or other action is already initiated");
            return;
        }

        final PackageManager pm = context.getPackageManager();
        final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            Logger.info(PackageAppItem.class, "Failed to launch application. Couldn't get launch intent for package: " + packageName);
            return;
        }

        Logger.info(PackageAppItem.class, "Launching application " + packageName);
        context.startActivity(launchIntent);
        // The fade transition is applied right after startActivity, then the launching activity
        // finishes.
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        context.finish();
    }

    /**
     * With an empty activity name the base id would end in a dot, so the package name alone serves
     * as the id.
     */
    @Override
    public String getUniqueId() {
        return getPackageName();
    }
}
