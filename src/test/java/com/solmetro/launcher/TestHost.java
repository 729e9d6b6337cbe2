package com.solmetro.launcher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solmetro.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
            // A new folder on every call, so profile.json and other container files from an
            // earlier test never carry over.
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
            // Backwards, so removing provider i leaves the indexes still to be visited valid.
            for (int i = providers.length() - 1; i >= 0; i--) {
                JSONArray services = providers.getJSONObject(i).getJSONArray("services");
                for (int j = 0; j < services.length(); j++) {
                    if (services.getJSONObject(j).getString("identifier").endsWith(serviceEnd)) {
                        // Without the break, a second matching service would remove index i again
                        // and drop a different provider.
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
        // Lets work started by authorizing run before the caller continues.
        idle();
    }

    /**
     * Installs the application providers of the container settings as packages with a launcher
     * activity, labelled with their names; a provider with resources built under target/providers
     * (by the pom, from src/test/providers) gets them, e.g. its launcher_sections.
     */
    public static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        try {
            JSONArray providers = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("gd.settings"))),
                    "UTF-8")).getJSONArray("serviceProviders");
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.getJSONObject(i);
                // Matches the quoted word "application" anywhere in the services text; providers
                // without it get no package.
                if (!provider.getJSONArray("services").toString().contains("\"application\"")) continue;
                String pkg = provider.getString("address");
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.nonLocalizedLabel = provider.getString("name");
                pm.installPackage(info);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                // The launcher activity is named pkg + ".Main"; addActivityIfNotPresent keeps a
                // repeated install from adding a second one.
                pm.addIntentFilterForActivity(pm.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main")).getComponentName(), launcher);
                // Relative to the working directory; without the built file the package gets no
                // resources.
                File res = new File("target/providers/" + pkg + ".ap_");
                if (res.exists()) {
                    AssetManager assets = new AssetManager();
                    assets.addAssetPath(res.getAbsolutePath());
                    // This map is static on ShadowPackageManager, keyed by package name, so a
                    // repeated install replaces the entry.
                    ShadowPackageManager.resources.put(pkg, new Resources(assets, app.getResources().getDisplayMetrics(),
                            app.getResources().getConfiguration()));
                }
            }
        } catch (Exception e) {
            // Wraps both I/O and JSON failures, so a broken settings file fails the test at once.
            throw new IllegalStateException(e);
        }
    }

    /** Opens a launch pad and lets it load. */
    public static LaunchPadActivity openPad() {
        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        idle();
        return pad;
    }

    /** The grid item of the pad showing {@code label}, null when none shows it. */
    public static View gridItem(LaunchPadActivity pad, String label) {
        RecyclerView grid = pad.findViewById(R.id.appsRecyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only attached children are searched, so an item that is not laid out counts as
            // absent.
            if (label.equals(label(grid.getChildAt(i)))) return grid.getChildAt(i);
        }
        return null;
    }

    public static String label(View gridItem) {
        return ((TextView) gridItem.findViewById(R.id.text)).getText().toString();
    }

    /** Runs what is due on the main looper, after giving background work time to finish. */
    public static void idle() {
        // 20 rounds of idle plus a 50 ms sleep, about 1 s in all, give background threads time to
        // post results; the final idle runs what was posted during the last sleep.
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
        // At most 400 steps, each moving the looper clock 500 ms (200 s of looper time) and
        // sleeping 50 ms (about 20 s real), so retries scheduled with a delay come due.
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

    /** Points the presence stand-in at a copy of its data in which the user is out of office. */
    public static void presenceOutOfOffice() throws IOException {
        File outOfOffice = File.createTempFile("presence", ".json");
        outOfOffice.deleteOnExit();
        // Relative to the working directory; every "in-a-meeting" in the copy becomes
        // "out-of-office".
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/presence.json")), StandardCharsets.UTF_8);
        Files.write(outOfOffice.toPath(), data.replace("in-a-meeting", "out-of-office").getBytes(StandardCharsets.UTF_8));
        StubServer.setDataFile("presence.json", outOfOffice);
    }

    /** Sends a request to the stand-in server as another client would; returns the body ("" without one). */
    public static String call(StubServer server, String method, String path, String body) throws IOException {
        // path must start with "/"; it is appended directly to host and port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more returns "" instead of reading a body, since getInputStream
        // throws for error statuses.
        if (connection.getResponseCode() >= 300) return "";
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
