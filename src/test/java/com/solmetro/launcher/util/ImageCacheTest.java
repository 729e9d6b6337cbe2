/*
 * Checks that ImageCache can store a bitmap under an app id and an icon URL containing slashes,
 * and load it back. gd.container is first pointed at a new temp directory, so the cache starts
 * empty.
 */
package com.solmetro.launcher.util;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void imageStoredForAUrlWithSlashesIsLoadedBack() throws Exception {
        System.setProperty("gd.container", Files.createTempDirectory("gd-container").toString());
        String url = "https://apps.example.com/icons/inbox.png";
        // A 4×4 ARGB bitmap; only a non-null load is checked, not its pixels.
        ImageCache.getInstance().store("com.solmetro.gcs", url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNotNull(ImageCache.getInstance().load("com.solmetro.gcs", url));
    }
}
