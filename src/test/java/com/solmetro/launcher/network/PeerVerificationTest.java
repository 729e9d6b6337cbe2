/*
 * Checks that the peer-verification entitlement decides whether the launcher connects to an https
 * app store server whose certificate is self-signed. selfSignedServer generates a fresh key pair
 * with the JDK keytool and serves TLS with it on a free local port. Its handler records each
 * request's method and path in the shared received list and answers 403. useSettings writes a copy
 * of the settings that points the app store provider at that server, with or without the
 * entitlement, and repoints gd.settings at the copy. The pad is opened once without the
 * entitlement, expecting the store request, and again after the settings change, the config
 * notification and re-authorization, expecting no request at all.
 */
package com.solmetro.launcher.network;

import com.solmetro.launcher.GDStateNotifier;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.TestHost;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The peer-verification entitlement switches the HTTP client: without it the app store's https
 * server is reached even with a certificate nobody vouches for; with it that server is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerVerificationTest {
    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Test
    public void peerVerificationEntitlementRefusesAnUntrustedServer() throws Exception {
        TestHost.startServices();
        HttpsServer https = selfSignedServer();
        useSettings(https.getAddress().getPort(), false);
        TestHost.authorize();
        TestHost.openPad();
        // Without the entitlement the handshake succeeds despite the unvouched certificate, so the
        // store request reaches the handler.
        assertTrue(received.contains("POST /bbd/appsStore/requests"));

        // The same server and port, now with the entitlement, so a missing request can only come
        // from the client refusing the connection.
        useSettings(https.getAddress().getPort(), true);
        // the host tells the launcher its container settings changed
        GDStateNotifier.onUpdateConfig();
        // entitlements are asked again when the host authorizes
        HostingApp.getInstance().setAuthorized(false);
        HostingApp.getInstance().setAuthorized(true);
        TestHost.idle();
        // Cleared so that only requests made under the new settings are counted.
        received.clear();
        TestHost.openPad();
        // An empty list means no request got past the handshake; the handler's 403 never comes
        // into play.
        assertEquals("[]", received.toString());
        https.stop(0);
    }

    /** The app store provider on 127.0.0.1 without a scheme (so https) at {@code port}. */
    private static void useSettings(int port, boolean verifyPeers) throws Exception {
        // Reads whichever file gd.settings names at the moment, so the second call starts from the
        // copy the first call wrote.
        String path = System.getProperty("gd.settings");
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
        JSONArray providers = settings.getJSONArray("serviceProviders");
        for (int i = 0; i < providers.length(); i++) {
            // Every provider whose identifier ends in ".appstore" gets a one-server cluster; the
            // server has no scheme, which the class comment ties to https.
            if (providers.getJSONObject(i).getString("identifier").endsWith(".appstore")) {
                providers.getJSONObject(i).put("serverCluster", new JSONArray().put(
                        new JSONObject().put("server", "127.0.0.1").put("port", port).put("priority", 1)));
            }
        }
        // The entitlement is removed first, so a value set by an earlier call never lingers when
        // verifyPeers is false.
        settings.getJSONObject("entitlements").remove("com.blackberry.feature.validatebemscertificate");
        if (verifyPeers) {
            settings.getJSONObject("entitlements").put("com.blackberry.feature.validatebemscertificate", new JSONArray().put("1.0.0.0"));
        }
        // A temp copy is written instead of the original file, and later readers of gd.settings
        // see the copy.
        File copy = File.createTempFile("gd-settings", ".json");
        Files.write(copy.toPath(), settings.toString().getBytes("UTF-8"));
        System.setProperty("gd.settings", copy.getPath());
    }

    /** An https server on 127.0.0.1 with a fresh self-signed certificate; it records and refuses requests. */
    private HttpsServer selfSignedServer() throws Exception {
        File keys = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start();
        // A nonzero exit fails the test here, before the keystore file is read.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults; only the
        // server's own key is configured.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // Each request is recorded first and then refused with 403 and no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
