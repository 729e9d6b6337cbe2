/*
 * Checks that a JSON store save answered with HTTP 500 reaches the callback's failure path and
 * nothing else. The test starts the host services and runs a local HTTP server that answers every
 * request with 500. It points the followme provider's server cluster, in the settings file named
 * by gd.settings, at that server, and only then authorizes. The save runs asynchronously. The test
 * idles the host until a callback result is recorded and expects exactly one "failure".
 */
package com.solmetro.launcher.network;

import com.solmetro.launcher.TestHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/** The JSON store's cluster is one server that answers every request with 500. */
@RunWith(RobolectricTestRunner.class)
public class JsonStoreClientTest {

    @Test
    public void saveAnsweredWithAServerErrorReportsAFailure() throws Exception {
        TestHost.startServices();
        // Port 0 lets the OS pick a free port; the real port is read back from store.getAddress()
        // when the cluster entry is written.
        HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        store.createContext("/", exchange -> {
            // A length of -1 sends the 500 status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        store.start();
        Path settingsFile = Paths.get(System.getProperty("gd.settings"));
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8));
        JSONArray providers = settings.getJSONArray("serviceProviders");
        for (int i = 0; i < providers.length(); i++) {
            if (providers.getJSONObject(i).getString("identifier").equals("com.solmetro.gdservice.enterprise.followme")) {
                providers.getJSONObject(i).put("serverCluster", new JSONArray().put(new JSONObject()
                        .put("server", "http://127.0.0.1").put("port", store.getAddress().getPort()).put("priority", 0)));
            }
        }
        // The file is rewritten in place before TestHost.authorize(), so the edited cluster is on
        // disk when authorization runs.
        Files.write(settingsFile, settings.toString().getBytes(StandardCharsets.UTF_8));
        TestHost.authorize();

        // A thread-safe list, because the callbacks may run on another thread than the test.
        List<String> results = new CopyOnWriteArrayList<>();
        new JsonStoreClient<String>("launcher", new JsonStoreClient.Callback<String>() {
            @Override public void onSuccess(String entry) { results.add("success"); }
            @Override public void onFailure(String entry) { results.add("failure"); }
            @Override public void onDeleted(String key) { }
            @Override public void onLoaded(String data) { }
        }).save("{\"id\":\"welcome\",\"marker\":\"shown\"}");
        // Returns as soon as any callback has been recorded; the next assertion then requires that
        // it was a single failure and no success.
        TestHost.idleUntil(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("failure"), results);
        // stop(0) shuts the server down without waiting for open exchanges.
        store.stop(0);
    }
}
