package com.solmetro.launcher;

import com.solmetro.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up shared by the tests: the enterprise services stand-in on a free port, the container
 * settings pointing at it, a fresh container folder, and the hosting app initialized.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Starts the stand-in server, points the container at it and at a new folder. */
    public static StubServer startServices() {
        StubServer server = StubServer.start();
        server.useSettings();
        try {
            System.setProperty("gd.container", Files.createTempDirectory("gd-container").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Initializes the hosting app with the test application and authorizes it. */
    public static void authorize() {
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        HostingApp.getInstance().setAuthorized(true);
        idle();
    }

    /** Runs what is due on the main looper, after giving background work time to finish. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(getMainLooper()).idle();
    }
}
