/*
 * Clicks web-app items in the launch pad and checks what each one starts: a VIEW intent for its
 * URL, its own installed app, or a message to the open-url service. It also checks the toast shown
 * when none of these is available. It first clicks with no matching apps installed, then registers
 * a browser and the Docs app in Robolectric's package manager and clicks again. Finally it removes
 * the open-url providers and clicks once more.
 */
package com.solmetro.launcher.webapps.model;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.R;
import com.solmetro.launcher.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAppItemLaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webAppsOpenTheirUrlAppOrOpenUrlServiceAndEachFailureShowsItsToast() {
        TestHost.startServices();
        TestHost.authorize();
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        TestHost.idle();

        // Nothing handles the item's URL yet, so the click on Intranet ends in the not-found
        // toast.
        click(pad, "Intranet");
        assertEquals(app.getString(R.string.web_app_suitable_app_not_found), ShadowToast.getTextOfLatestToast());
        click(pad, "Docs");
        assertEquals(app.getString(R.string.web_app_native_app_not_installed), ShadowToast.getTextOfLatestToast());

        // A browser and the Docs app get installed.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The browser's filter covers both http and https, so it matches the https Intranet URL
        // and the http URL given to Wiki.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, view);
        // The Docs app is found through the MAIN and LAUNCHER filter added for this component.
        ComponentName docs = new ComponentName("com.solmetro.share", "com.solmetro.share.Main");
        packages.addActivityIfNotPresent(docs);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(docs, main);

        click(pad, "Intranet");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://intranet.example.com", started.getDataString());
        click(pad, "Wiki"); // the store's "wiki.example.com", given a scheme
        assertEquals("http://wiki.example.com", shadowOf(app).getNextStartedActivity().getDataString());
        click(pad, "Docs");
        assertEquals(docs, shadowOf(app).getNextStartedActivity().getComponent());
        click(pad, "Expenses"); // launchWithGA 1: over the open-url service
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.solmetro.gd.icc.SERVICE", started.getAction());
        assertEquals("com.solmetro.gdservice.open-url.http", started.getStringExtra("service"));
        assertEquals("open", started.getStringExtra("method"));
        assertEquals("https://expenses.example.com", started.getStringExtra("params"));

        // With no provider of the open-url service left, Expenses can no longer be opened and
        // shows its own toast.
        TestHost.removeProvidersOf("open-url.http");
        click(pad, "Expenses");
        assertEquals(app.getString(R.string.web_app_bba_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Measures and lays out the grid at 2000x4000 px so that its items exist as child views, then
     * clicks the content view of the first child whose text equals the label. The test fails when
     * no child has that label.
     */
    private static void click(LaunchPadActivity pad, String label) {
        RecyclerView grid = pad.findViewById(R.id.appsRecyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 2000, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (label.contentEquals(((TextView) item.findViewById(R.id.text)).getText())) {
                item.findViewById(R.id.appItemContent).performClick();
                TestHost.idle();
                return;
            }
        }
        fail("no " + label + " in the launch pad");
    }
}
