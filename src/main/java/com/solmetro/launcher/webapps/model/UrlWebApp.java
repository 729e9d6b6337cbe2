/*
 * Launcher item whose every failure path ends in a toast rather than an exception: a missing URL
 * handler, a package with no launch intent, or no target at all.
 */
package com.solmetro.launcher.webapps.model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.solmetro.launcher.R;
import com.solmetro.launcher.util.ScreenUtils;

/**
 * Opens its URL with a view intent, or falls back to launching the package in appToLaunch when
 * the URL is empty. Item type 5.
 */
public class UrlWebApp extends WebAppItem {

    /**
     * Used only when url is empty.
     */
    private String appToLaunch;

    public UrlWebApp(Drawable icon, String name, String url, String webAppId, String packageName) {
        super(icon, name, url, webAppId);
        this.appToLaunch = packageName;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void launch(Activity context) {
        // A set URL always wins and appToLaunch is then ignored; when both are empty, the
        // invalid-URL toast is shown.
        if (TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(appToLaunch)) {
                ScreenUtils.showToast(context, R.string.web_app_invalid_url_error);
            } else {
                launchNativeApp(context);
            }
        } else {
            openInBrowser(context);
        }
    }

    private void openInBrowser(Activity context) {
        Intent openUrl = new Intent(Intent.ACTION_VIEW);
        openUrl.setData(Uri.parse(url));
        // Resolving first keeps startActivity from failing when nothing can view the URL's scheme.
        if (canHandleIntent(openUrl, context)) {
            context.startActivity(openUrl);
        } else {
            ScreenUtils.showToast(context, R.string.web_app_suitable_app_not_found);
        }
    }

    private void launchNativeApp(Activity context) {
        // Null when the package is not installed or has no launchable activity, which leads to the
        // not-installed toast.
        Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(appToLaunch);
        if (openIntent != null) {
            context.startActivity(openIntent);
        } else {
            ScreenUtils.showToast(context, R.string.web_app_native_app_not_installed);
        }
    }

    private boolean canHandleIntent(Intent intent, Activity context) {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 means any matching activity counts, not only those in the default category.
        return packageManager.queryIntentActivities(intent, 0).size() > 0;
    }

}
