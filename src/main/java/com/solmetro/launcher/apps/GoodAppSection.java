/*
 * A launcher entry for one section of an app, built from an AppDescriptor whose activity name
 * carries the section identifier. launch sends that identifier as the "location" parameter. For
 * the hosting app's own package it goes to the hosting app's service listener or, when none is
 * set, back as an activity result. For any other package it goes through the launch service
 * provider that GdServiceUtils finds. The launching activity is finished once the action is handed
 * off; a missing provider returns without finishing, and a GDServiceException shows a toast
 * instead.
 */
package com.solmetro.launcher.apps;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherConstants;
import com.solmetro.launcher.R;
import com.solmetro.launcher.util.GdServiceUtils;
import com.solmetro.launcher.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class GoodAppSection extends LauncherItem {

    public GoodAppSection(AppDescriptor sectionDescriptor) {
        super(sectionDescriptor.getIcon(), sectionDescriptor.getLabel(), sectionDescriptor.getPackageName(), sectionDescriptor.getActivityName());
    }

    @Override
    public int getType() {
        // The same fixed type code is returned for every section item.
        return 1;
    }

    @Override
    public void launch(Activity launchingActivity) {
        // A null or finishing activity is read as a launch already under way, so nothing is sent.
        if (launchingActivity == null || launchingActivity.isFinishing()) {
            Logger.info(PackageAppItem.class,
                     "Failed to launch section. Launching context is not valid or other section is already initiated");
            return;
        }

        try {
            // Both delivery paths get the same parameters: the hosting app label cached by
            // LaunchpadManager, and the section name, which String.valueOf turns into "null" when
            // activityName is null.
            final Map<String, String> params = new HashMap<String, String>();
            params.put("callerDisplayName", LaunchpadManager.getAppLabel());
            params.put("location", String.valueOf(activityName));
            Logger.debug(GoodAppSection.class, "LAUNCHER_LIB",
                     "launchGoodAppSection for "+packageName+" called -> section =" +activityName);
            // A matching package means the section belongs to the hosting app itself, so no
            // inter-app call is needed.
            if (launchingActivity.getPackageName()
                                 .equals(packageName)) {
                Logger.debug(GoodAppSection.class, "Perform action within calling applicaiton");
                GDServiceListener listener = HostingApp.getInstance()
                                                       .getServiceListener();
                if( listener!=null ) {
                    Logger.debug(GoodAppSection.class, "Using GDServiceListener directrly.");
                    listener.onReceiveMessage(
                            launchingActivity.getPackageName(),
                            "com.solmetro.gdservice.launch",
                            "1.0.0.0",
                            "launch",
                            params, null, null);
                } else {
                    Logger.info(GoodAppSection.class,
                             "Service listener not set. Using Intent to deliver action");
                    // Reuses the activity's own starting intent, adds the section under "action"
                    // and returns it with ACTION_BUTTON_CLICKED as the result code for whoever
                    // started this activity.
                    Intent resultIntent = launchingActivity.getIntent();
                    resultIntent.putExtra("action", activityName);
                    launchingActivity.setResult(LauncherConstants.ACTION_BUTTON_CLICKED, resultIntent);
                }
            } else {

                GDServiceProvider provider = GdServiceUtils.findLaunchProvider(packageName);

                if (provider == null) {
                    Logger.warn(GoodAppSection.class, "Failed to get service provider for " +packageName);
                    // Returning here skips finish(), so the launching screen stays open.
                    return;
                }

                Logger.info(GoodAppSection.class, "Using ICC mechanism to deliver action");

                GdServiceUtils.launch(packageName,
                                      params,
                                      provider,
                                      HostingApp.getInstance().getClientServiceListener()
                                      );
            }
            // Reached after either in-process or ICC delivery; finishing hands control back to the
            // caller or to the launched app.
            launchingActivity.finish();
        } catch (GDServiceException e) {
            Logger.error(GoodAppSection.class, "LAUNCHER_LIB",
                               "Failed to launch "+packageName + " with command "+ activityName);
            // The failure toast names the section by its label.
            Toast.makeText(launchingActivity,
                           launchingActivity.getString(R.string.launchpad_failed_to_launch) +
                                   label + ".", Toast.LENGTH_SHORT).show();
        }
    }
}
