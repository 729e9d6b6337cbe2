package com.solmetro.launcher;

import com.solmetro.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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

    /** Rewrites the container settings without the providers of a service whose id ends with serviceEnd. */
    public static void removeProvidersOf(String serviceEnd) {
        try {
            Path path = Paths.get(System.getProperty("gd.settings"));
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            JSONArray providers = settings.getJSONArray("serviceProviders");
            for (int i = providers.length() - 1; i >= 0; i--) {
                JSONArray services = providers.getJSONObject(i).getJSONArray("services");
                for (int j = 0; j < services.length(); j++) {
                    if (services.getJSONObject(j).getString("identifier").endsWith(serviceEnd)) {
                        providers.remove(i);
                        break;
                    }
                }
            }
            Files.write(path, settings.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
