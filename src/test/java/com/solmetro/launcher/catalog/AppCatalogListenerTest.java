/*
 * Feeds AppCatalogListener two catalog callbacks directly, with no server, and records the labels
 * of the sections it passes to its listener.
 */
package com.solmetro.launcher.catalog;

import com.solmetro.gd.GDResult;
import com.solmetro.gd.mam.GDCatalogApplicationInstallerDetails;
import com.solmetro.gd.mam.GDEntitlement;
import com.solmetro.launcher.apps.EntitlementSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppCatalogListenerTest {

    @Test
    public void catalogResponsesReachTheListenerWithoutFailing() {
        AppCatalogListener catalog = new AppCatalogListener();
        List<String> loaded = new ArrayList<>();
        // Collects each section label in arrival order so the whole outcome can be compared as one
        // list.
        AppListCallback callback = sections -> {
            for (EntitlementSection section : sections) loaded.add(section.getLabel());
        };
        catalog.setListener(callback);

        // Only the web applications of the answer become sections.
        catalog.onInstallableApplicationsResponse(1, new GDResult(0), Arrays.asList(
                new GDEntitlement("wiki", "Wiki", true, null, null),
                new GDEntitlement("mail", "Mail", false, null, null)));
        // Only Wiki, whose third constructor argument is true, is expected. The installer-details
        // call afterwards has no assertion and passes as long as it does not throw.
        assertEquals(Arrays.asList("Wiki"), loaded);

        // Installer details for a request nobody waits for are passed over.
        catalog.onApplicationInstallerDetailsResponse(2, new GDResult(0),
                new GDCatalogApplicationInstallerDetails("https://apps.example.com/wiki"));
    }
}
