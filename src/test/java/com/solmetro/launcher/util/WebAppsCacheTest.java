/*
 * Tests IconUpToDatePredicate, which is built from the cached web apps. An icon counts as up to
 * date only when an app with the same id is cached with the same icon key. A cached app without a
 * key matches only a query that has no key either.
 */
package com.solmetro.launcher.util;

import com.solmetro.launcher.webapps.model.WebApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebAppsCacheTest {

    @Test
    public void iconIsUpToDateOnlyForACachedAppWithTheSameIconKey() {
        WebAppsCache.IconUpToDatePredicate upToDate = new WebAppsCache.IconUpToDatePredicate(
                Arrays.asList(app("wiki", "k1"), app("docs", null)));
        assertTrue(upToDate.apply(app("wiki", "k1")));
        assertFalse(upToDate.apply(app("wiki", "k2")));   // icon changed
        assertFalse(upToDate.apply(app("mail", "k1")));   // not cached yet
        assertFalse(upToDate.apply(app("docs", "k3")));   // cached without a key
        assertTrue(upToDate.apply(app("docs", null)));
    }

    private static WebApp app(String id, String iconKey) {
        // Only the id and icon key vary; the id is also passed as the third argument, and the
        // other fields stay fixed.
        return new WebApp(0, id, id, iconKey, null);
    }
}
