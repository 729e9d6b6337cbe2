/*
 * Parses a hand-built app list response and checks the change key and, by id, which entries
 * survive the filter.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.webapps.model.WebApp;
import com.solmetro.launcher.webapps.model.WebAppsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppListSerializerTest {

    @Test
    public void keepsOnlyType0AppsShownInTheLauncher() {
        // Each extra is a JSON object carried as a string; the triple backslash in source puts \"
        // into the JSON text, which decodes to a quote inside that string.
        String json = "{\"respBody\":{\"chKey\":\"c7\",\"apps\":["
                + app(0, "shown", "{\\\"URL\\\":\\\"https://a\\\",\\\"showInLauncher\\\":1}") + ","
                + app(0, "hidden", "{\\\"URL\\\":\\\"https://b\\\",\\\"showInLauncher\\\":0}") + ","
                + app(1, "otherType", "{\\\"URL\\\":\\\"https://c\\\",\\\"showInLauncher\\\":1}") + ","
                + app(0, "noFlag", "{\\\"URL\\\":\\\"https://d\\\"}") + ","
                + app(0, "noTarget", "{\\\"showInLauncher\\\":1}") + ","
                + app(0, "native", "{\\\"appToLaunch\\\":\\\"com.example.app\\\",\\\"showInLauncher\\\":1}") + "]}}";

        WebAppsResponse response = new AppListSerializer().fromJson(json);

        assertEquals("c7", response.getChangeKey());
        List<String> ids = new ArrayList<>();
        for (WebApp webApp : response.getWebApps()) ids.add(webApp.getId());
        // Dropped: hidden (showInLauncher 0), otherType (type 1), noFlag (no showInLauncher) and
        // noTarget (neither URL nor appToLaunch). native stays, with appToLaunch in place of a
        // URL.
        assertEquals(Arrays.asList("shown", "native"), ids);
    }

    private static String app(int type, String id, String extra) {
        return "{\"type\":" + type + ",\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"iconChKey\":\"k\",\"extra\":\"" + extra + "\"}";
    }
}
