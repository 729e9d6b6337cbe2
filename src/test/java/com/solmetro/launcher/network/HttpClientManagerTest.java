package com.solmetro.launcher.network;

import com.solmetro.launcher.TestHost;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.message.Request;
import com.solmetro.stubserver.StubServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Networking rules. A small test server ("edge") answers with a set status and body and keeps the
 * headers it gets; the JSON store's cluster is [edge, stand-in server], the presence service's [edge].
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientManagerTest {

    private static final String STORE = "com.solmetro.gdservice.enterprise.followme";
    private static final String PRESENCE = "com.solmetro.gdservice.enterprise.presence";
    private static StubServer server;
    /**
     * The edge's handler thread writes these and the test thread reads them, hence the
     * copy-on-write lists and the volatile fields.
     */
    private static final List<Headers> seen = new CopyOnWriteArrayList<>();
    private static volatile int status;
    private static volatile String reply;
    private final List<Response> responses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Status and body go back to a plain 200 with {} before every test, while the server and
        // edge stay up across tests.
        seen.clear();
        status = 200;
        reply = "{}";
        if (server == null) {
            server = TestHost.startServices();
            // Port 0 lets the system pick a free port, which is read back when the settings are
            // rewritten.
            HttpServer edge = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            edge.createContext("/", exchange -> {
                seen.add(exchange.getRequestHeaders());
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            edge.start();
            String settingsFile = System.getProperty("gd.settings");
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
            JSONArray providers = settings.getJSONArray("serviceProviders");
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.getJSONObject(i);
                JSONObject edgeServer = new JSONObject().put("server", "http://127.0.0.1").put("port", edge.getAddress().getPort()).put("priority", 0);
                if (provider.getString("identifier").equals(STORE)) provider.getJSONArray("serverCluster").put(edgeServer);
                if (provider.getString("identifier").equals(PRESENCE)) provider.put("serverCluster", new JSONArray().put(edgeServer));
            }
            Files.write(Paths.get(settingsFile), settings.toString().getBytes(StandardCharsets.UTF_8));
        }
        TestHost.authorize();
    }

    @Test
    public void retriesAsThePolicySays() {
        send(PRESENCE, ResponseRetryPolicy.builder().setMaxRetries(2).setDelay(5, TimeUnit.SECONDS)
                .setCondition(RetryCondition.NEVER).build());
        // Two retries plus the first send give three requests at the edge but one response to the
        // callback. idleUntil advances the looper half a second per step, so each 5-second delay
        // comes due after ten steps.
        assertEquals(3, seen.size());
        assertEquals(1, responses.size());
        // With 200 replies, the token is unchanged from the first request to the last retry.
        assertEquals(token(0), token(2));
    }

    @Test
    public void serverErrorSendsTheRequestToTheNextServerOfTheCluster() {
        status = 503; // the edge is unavailable; the stand-in server comes next in the JSON store's cluster
        send(STORE, RetryPolicy.NO_RETRY);
        assertEquals(1, seen.size());
        assertEquals(Collections.singletonList("GET /jsonstore/launcher"), server.requests());
        assertTrue(responses.get(0).isSuccessful());
    }

    @Test
    public void error3001ClearsTheAuthToken() {
        reply = "{\"error\":{\"code\":3001,\"name\":\"InvalidToken\"}}";
        // One retry gives two requests, and the retry carries a different token after the 3001
        // reply.
        send(PRESENCE, ResponseRetryPolicy.builder().setMaxRetries(1).build());
        assertEquals(2, seen.size());
        assertNotEquals(token(0), token(1));
    }

    @Test
    public void everyRequestCarriesTheTokenAndClientHeaders() {
        send(PRESENCE, RetryPolicy.NO_RETRY);
        Headers headers = seen.get(0);
        // The token begins with the test user's id and a colon, and X-Auth-Token must carry the
        // same value.
        assertTrue(token(0).startsWith("jane.doe@example.com:"));
        assertEquals(token(0), headers.getFirst("X-Auth-Token"));
        assertEquals("android", headers.getFirst("x-user-agent"));
        assertEquals("2.3", headers.getFirst("x-gc-version"));
        assertEquals("application/json", headers.getFirst("Accept"));
    }

    @SuppressWarnings("unchecked")
    private void send(String service, RetryPolicy policy) {
        HttpClientManager.getInstance().send(Request.get(service, "/jsonstore/launcher", null), policy,
                (response, request) -> responses.add(response));
        // Waits until the callback delivers, then idles once more so requests still under way
        // reach the edge before counting.
        TestHost.idleUntil(() -> !responses.isEmpty());
        TestHost.idle();
    }

    private static String token(int request) {
        // Reads the token header of the given request by arrival order; it fails with an index
        // error if fewer requests arrived.
        return seen.get(request).getFirst("X-Good-GD-AuthToken");
    }
}
