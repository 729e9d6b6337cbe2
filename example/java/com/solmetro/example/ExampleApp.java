package com.solmetro.example;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gd.utility.GDAuthTokenCallback;
import com.solmetro.gd.utility.GDUtility;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherButton;

import java.util.Collections;

/** The host app's part: the button on its activities, and the launcher told of sign-in, policy and callbacks. */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The button on every activity of this app (the launch pad itself is always left out).
        LauncherButton.initForApplication(this, Collections.<Class>emptyList(),
                LauncherButton.ActivitiesTargetingMethod.Exclusive);
        // The settings callback starts from the Application context, which has no task of its own,
        // so FLAG_ACTIVITY_NEW_TASK is required.
        final HostingApp host = HostingApp.getInstance();
        // The launch pad's settings tab opens this app's settings screen.
        host.setOnCommandCallback(() -> startActivity(new Intent(this, SettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // Requests that other apps send to this app's sections.
        host.setServiceListener((GDServiceListener) (application, service, version, method, params, attachments, id) ->
                Log.i("ExampleApp", "Service request from " + application + ": " + service + " " + method + " " + params));
        // The launcher is authorized once the container's sign-in answers with a token.
        new GDUtility().getGDAuthToken("example", "sign-in", new GDAuthTokenCallback() {
            @Override
            public void onGDAuthTokenSuccess(String token) {
                // The policy key follows AppDescriptor's "package.action" form, e.g.
                // "com.solmetro.example.reports".
                host.setAuthorized(true);
                // The restricted "reports" section (enabled="2" in res/raw/launcher_sections.xml) is allowed.
                host.setSectionPolicy(Collections.singletonMap(getPackageName() + ".reports", true));
            }

            @Override
            public void onGDAuthTokenFailure(int errorCode, String message) {
                // Only logged: the launcher stays unauthorized and no sign-in is retried here.
                Log.w("ExampleApp", "Sign-in failed (" + errorCode + "): " + message);
            }
        });
    }
}
