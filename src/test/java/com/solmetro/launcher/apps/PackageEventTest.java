/*
 * Drives the open launch pad through package broadcasts and checks that a spanned package label is
 * read as plain text. The tall screen configuration gives the grid room for its items, since
 * gridItem only scans laid-out children.
 */
package com.solmetro.launcher.apps;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Removing or installing a service provider's package changes the open launch pad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class PackageEventTest {

    @Test
    public void providerPackageRemovedAndInstalledChangesTheOpenPad() {
        TestHost.startServices();
        TestHost.installProviders();
        TestHost.authorize();
        LaunchPadActivity pad = TestHost.openPad();
        assertNotNull(TestHost.gridItem(pad, "Mail"));

        Application app = RuntimeEnvironment.getApplication();
        // The package manager entry is removed before the broadcast, so the pad finds the package
        // gone when it handles the event.
        shadowOf(app.getPackageManager()).removePackage("com.solmetro.gcs");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.solmetro.gcs")));
        TestHost.idle();
        assertNull(TestHost.gridItem(pad, "Mail"));

        // installProviders puts back every application provider of the settings, the removed one
        // included, before the added broadcast is sent.
        TestHost.installProviders();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.solmetro.gcs")));
        TestHost.idle();
        assertNotNull(TestHost.gridItem(pad, "Mail"));
    }

    @Test
    public void providerWithAStyledLabelIsLoadedWithItsText() {
        TestHost.startServices();
        TestHost.installProviders();
        Application app = RuntimeEnvironment.getApplication();
        SpannableString label = new SpannableString("Mail");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        // After installation, the label is swapped for a bold SpannableString through the shadow's
        // mutable package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.solmetro.gcs").applicationInfo.nonLocalizedLabel = label;

        // assertEquals calls "Mail".equals on the result, which holds only for a String, so
        // getLabel must return the text without its span.
        assertEquals("Mail", new AppInfoLoader(app).loadAppInfo("com.solmetro.gcs").getLabel());
    }
}
