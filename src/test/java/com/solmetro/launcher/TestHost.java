package com.solmetro.launcher;

import com.solmetro.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /**
     * Runs the main looper, letting its clock run on half a second per step (so delayed retries come
     * due), until {@code done} holds (at most 400 steps); then runs what is due.
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Sends a request to the stand-in server as another client would; returns the body ("" without one). */
    public static String call(StubServer server, String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 300) return "";
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
