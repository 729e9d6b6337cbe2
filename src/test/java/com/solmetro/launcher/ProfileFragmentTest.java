/*
 * Walks one launch pad through several settings variants, reopening it with pause and resume after
 * each, to check where the profile row's name and photo come from: a directory lookup, the
 * profile.json cache, generated initials, or the bare userId. Each variant is a copy of the
 * original settings written to a fresh temp file that gd.settings is pointed at. Later steps
 * therefore depend on the cache state that earlier ones left.
 */
package com.solmetro.launcher;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {

    /**
     * Kept across steps so reopen pauses and resumes the same activity instead of building a new
     * one.
     */
    private ActivityController<LaunchPadActivity> pad;

    @Test
    public void profileRowShowsDirectoryProfileFromCacheOrInitialsOrTheUserId() throws Exception {
        StubServer server = TestHost.startServices();
        String settings = new String(Files.readAllBytes(new File(System.getProperty("gd.settings")).toPath()), StandardCharsets.UTF_8);
        File profileJson = new File(System.getProperty("gd.container"), "profile.json");
        TestHost.authorize();
        pad = Robolectric.buildActivity(LaunchPadActivity.class).setup();
        TestHost.idle();
        assertEquals("Jane Doe", name());
        assertEquals(0xff8e24aa, photoPixel(24)); // the directory's photo

        // Cached in profile.json and shown from the cache on the next resume, without a new lookup.
        assertTrue(read(profileJson).contains("Jane Doe"));
        reopen(settings);
        assertEquals("Jane Doe", name());
        assertEquals(1, Collections.frequency(server.requests(), "POST /directoryservice/lookupuser"));

        // Without a directory provider the cached profile is dropped and the userId is shown.
        JSONObject noDirectory = new JSONObject(settings);
        JSONArray providers = noDirectory.getJSONArray("serviceProviders");
        // Removing from the end keeps the indexes of entries not yet visited unchanged.
        for (int i = providers.length() - 1; i >= 0; i--) {
            if (providers.getJSONObject(i).getString("identifier").endsWith(".directory")) providers.remove(i);
        }
        reopen(noDirectory.toString());
        assertEquals("jane.doe@example.com", name());
        assertFalse(read(profileJson).contains("Jane Doe"));

        // A directory user without a photo gets initials on a coloured square.
        reopen(settings.replace("jane.doe@", "john.smith@"));
        assertEquals("John Smith", name());
        // Pixel (1, 1), by the corner, samples the square's fill colour.
        assertEquals(Color.GRAY, photoPixel(1));

        // A lookup that finds no one shows the userId and leaves no lookup pending, so a later
        // load looks the user up again.
        File noUsers = File.createTempFile("users", ".json");
        noUsers.deleteOnExit();
        Files.write(noUsers.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        StubServer.setDataFile("users.json", noUsers);
        // A load without the directory drops the cached profile first, so the following load with
        // the directory must look the user up against the empty users data.
        reopen(noDirectory.toString());
        reopen(settings);
        assertEquals("jane.doe@example.com", name());
        StubServer.setDataFile("users.json", null);
        // The same drop-and-reload cycle now finds the directory name again, showing that the
        // failed lookup left nothing pending.
        reopen(noDirectory.toString());
        reopen(settings);
        assertEquals("Jane Doe", name());
    }

    /**
     * Writes the settings to a new temp file and points gd.settings at it, leaving earlier files
     * untouched. It then pauses and resumes the pad so it reloads, and idles for the background
     * work.
     */
    private void reopen(String settings) throws Exception {
        File copy = File.createTempFile("gd-settings", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        System.setProperty("gd.settings", copy.getPath());
        pad.pause().resume();
        TestHost.idle();
    }

    private String name() {
        return ((TextView) pad.get().findViewById(R.id.profileName)).getText().toString();
    }

    private int photoPixel(int at) {
        ImageView photo = pad.get().findViewById(R.id.profilePhoto);
        // Reads the pixel at (at, at) on the diagonal; the drawable must be a BitmapDrawable or
        // the cast fails.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(at, at);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
