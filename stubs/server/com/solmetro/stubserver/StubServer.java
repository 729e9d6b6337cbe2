/*
 * Stand-in for the enterprise services the launcher library talks to (JSON store, directory,
 * presence, launcher customization, app store): NOT the real services. A small in-process HTTP
 * server on 127.0.0.1 for the tests and the example, answering the requests the library's clients
 * send, with its data read from files under the folder named by the system property "stubs.data"
 * (default stubs/data).
 */
package com.solmetro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    private static final String ICON_PATH = "/api/getlauncherimage/";
    private static final Map<String, File> dataFiles = new ConcurrentHashMap<>();
    private static volatile Boolean customizationEnabled;

    private final HttpServer http;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** JSON store: key -> (entry id -> entry). */
    private final Map<String, Map<String, JSONObject>> store = new LinkedHashMap<>();
    /** Presence subscriptions by their "notify" id. */
    private final Map<String, Subscription> subscriptions = new HashMap<>();

    private static class Subscription {
        JSONArray contacts;
        int expiry;
        int sequence;
        long expiresAt;
        String lastContacts;
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        File seed = dataFile("jsonstore.json");
        if (seed.exists()) {
            JSONObject keys = new JSONObject(readData("jsonstore.json"));
            for (java.util.Iterator<?> it = keys.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                JSONArray entries = keys.getJSONArray(key);
                for (int i = 0; i < entries.length(); i++) upsert(key, entries.getJSONObject(i));
            }
        }
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StubServer start() {
        try {
            StubServer server = new StubServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** "METHOD path[?query]" of every request received, in order (the live list). */
    public List<String> requests() {
        return requests;
    }

    /** Overrides "enable" of customization.json; null reads the file again. */
    public static void setCustomizationEnabled(Boolean enabled) {
        customizationEnabled = enabled;
    }

    /** Serves the data file {@code name} (e.g. "presence.json", "webapps.json") from {@code file}; null restores it. */
    public static void setDataFile(String name, File file) {
        if (file == null) dataFiles.remove(name);
        else dataFiles.put(name, file);
    }

    /**
     * Writes a copy of gd-settings.json with every server port 0 replaced by this server's port,
     * points the system property "gd.settings" at it and returns its path.
     */
    public String useSettings() {
        JSONObject settings = new JSONObject(readData("gd-settings.json"));
        JSONArray providers = settings.optJSONArray("serviceProviders");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONArray cluster = providers.getJSONObject(i).optJSONArray("serverCluster");
            for (int j = 0; cluster != null && j < cluster.length(); j++) {
                JSONObject server = cluster.getJSONObject(j);
                if (server.optInt("port", 0) == 0) server.put("port", port());
            }
        }
        try {
            File copy = File.createTempFile("gd-settings", ".json");
            copy.deleteOnExit();
            Files.write(copy.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("gd.settings", copy.getPath());
            return copy.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        Object reply;
        int status = 200;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/jsonstore/")) {
                reply = jsonStore(method, path.substring("/jsonstore/".length()), body);
            } else if (path.equals("/directoryservice/lookupuser") && method.equals("POST")) {
                reply = lookupUser(new JSONObject(body));
            } else if (path.equals("/presence/subscriptions") && method.equals("POST")) {
                reply = subscribe(new JSONObject(body));
            } else if (path.startsWith("/presence/subscriptions/") && method.equals("GET")) {
                reply = refresh(path.substring("/presence/subscriptions/".length()));
            } else if (path.equals("/api/getlauncherdata") && method.equals("GET")) {
                reply = launcherData();
            } else if (path.startsWith(ICON_PATH) && method.equals("GET")) {
                reply = launcherImage(path.substring(ICON_PATH.length()));
            } else if (path.equals("/bbd/appsStore/requests") && method.equals("POST")) {
                reply = appStore(new JSONObject(body));
            } else {
                reply = null;
            }
            if (reply == null) status = 404;
        } catch (Exception e) {
            // Unparseable or incomplete request bodies.
            reply = null;
            status = 400;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    // JSON store: PUT upserts into a known key, POST creates the key, GET gives one entry as an
    // object or several as an array, DELETE {key}/{id} removes one entry; unknown -> 404 (null).
    private synchronized Object jsonStore(String method, String rest, String body) {
        int slash = rest.indexOf('/');
        String key = slash < 0 ? rest : rest.substring(0, slash);
        Map<String, JSONObject> entries = store.get(key);
        if (slash >= 0) {
            return method.equals("DELETE") && entries != null ? entries.remove(rest.substring(slash + 1)) : null;
        }
        switch (method) {
            case "GET":
                if (entries == null) return null;
                if (entries.size() == 1) return entries.values().iterator().next();
                JSONArray all = new JSONArray();
                for (JSONObject entry : entries.values()) all.put(entry);
                return all;
            case "PUT":
                return entries == null ? null : upsert(key, new JSONObject(body));
            case "POST":
                return upsert(key, new JSONObject(body));
            default:
                return null;
        }
    }

    private JSONObject upsert(String key, JSONObject entry) {
        Map<String, JSONObject> entries = store.get(key);
        if (entries == null) store.put(key, entries = new LinkedHashMap<>());
        entries.put(entry.getString("id"), entry);
        return entry;
    }

    // Directory: the users whose account or display name contains SearchKey, with the fields of
    // UserShape that they have; Photo names a PNG file, sent as base64.
    private Object lookupUser(JSONObject request) throws IOException {
        String search = request.optString("SearchKey", "").trim().toLowerCase(Locale.US);
        JSONArray shape = request.optJSONArray("UserShape");
        if (search.isEmpty() || shape == null || request.optString("Account", "").isEmpty()) {
            return error(1001, "InvalidRequest", "Account, SearchKey and UserShape are required");
        }
        int max = request.optInt("MaxNumber", 10);
        JSONArray users = new JSONArray(readData("users.json"));
        JSONArray found = new JSONArray();
        for (int i = 0; i < users.length() && found.length() < max; i++) {
            JSONObject user = users.getJSONObject(i);
            if (!(user.optString("Account") + "\n" + user.optString("DisplayName")).toLowerCase(Locale.US).contains(search)) continue;
            JSONObject result = new JSONObject();
            for (int j = 0; j < shape.length(); j++) {
                String field = shape.getString(j);
                if (!user.has(field)) continue;
                result.put(field, field.equals("Photo") ? base64(dataFile(user.getString(field))) : user.get(field));
            }
            found.put(result);
        }
        return found;
    }

    // Presence: a subscription names its contacts; each answer reads presence.json again, and the
    // sequence goes up whenever the answer differs from the previous one.
    private synchronized Object subscribe(JSONObject request) {
        Subscription subscription = new Subscription();
        subscription.contacts = request.getJSONArray("contacts");
        int expiry = request.optInt("expiry", -1);
        subscription.expiry = expiry > 0 ? expiry : new JSONObject(readData("presence.json")).optInt("expiry", 180);
        subscriptions.put(request.getString("notify"), subscription);
        return presence(subscription);
    }

    private synchronized Object refresh(String notify) {
        Subscription subscription = subscriptions.get(notify);
        if (subscription == null || subscription.expiresAt < System.currentTimeMillis()) {
            subscriptions.remove(notify);
            return error(2001, "SubscriptionNotFound", "No subscription " + notify);
        }
        return presence(subscription);
    }

    private JSONObject presence(Subscription subscription) {
        JSONArray known = new JSONObject(readData("presence.json")).getJSONArray("contacts");
        JSONArray contacts = new JSONArray();
        for (int i = 0; i < subscription.contacts.length(); i++) {
            String id = subscription.contacts.getString(i);
            JSONObject contact = new JSONObject().put("id", id).put("error", "ContactNotFound");
            for (int j = 0; j < known.length(); j++) {
                if (id.equalsIgnoreCase(known.getJSONObject(j).optString("id"))) contact = known.getJSONObject(j);
            }
            contacts.put(contact);
        }
        if (!contacts.toString().equals(subscription.lastContacts)) {
            subscription.sequence++;
            subscription.lastContacts = contacts.toString();
        }
        subscription.expiresAt = System.currentTimeMillis() + subscription.expiry * 1000L;
        return new JSONObject().put("sequence", subscription.sequence).put("expiry", subscription.expiry).put("contacts", contacts);
    }

    // Customization: the PNGs of icons/ (their names carry the density), each fetched by its uri.
    private JSONObject launcherData() {
        JSONArray images = new JSONArray();
        StringBuilder version = new StringBuilder();
        for (File icon : pngs("icons")) {
            images.put(new JSONObject().put("name", icon.getName()).put("uri", ICON_PATH + icon.getName())
                    .put("timeStamp", icon.lastModified()));
            version.append(icon.getName()).append(icon.lastModified());
        }
        boolean enable = customizationEnabled != null ? customizationEnabled
                : new JSONObject(readData("customization.json")).optBoolean("enable", false);
        return new JSONObject().put("IconCustomization", new JSONObject().put("enable", enable)
                .put("serverVersion", hash(version.toString().getBytes(StandardCharsets.UTF_8))).put("images", images));
    }

    private JSONObject launcherImage(String name) throws IOException {
        for (File icon : pngs("icons")) {
            if (icon.getName().equals(name)) {
                return new JSONObject().put("name", name).put("image", base64(icon)).put("timeStamp", icon.lastModified());
            }
        }
        return null;
    }

    // App store: getApps lists webapps.json ("extra" sent as JSON text, iconChKey a hash of the
    // app's icon, chKey a hash of the list); getAppsIcon sends webapp-icons/<id>.png as base64.
    private JSONObject appStore(JSONObject request) throws IOException {
        String kind = request.optString("req");
        if (kind.equals("getApps")) {
            JSONArray source = new JSONObject(readData("webapps.json")).getJSONArray("apps");
            JSONArray apps = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject app = new JSONObject(source.getJSONObject(i).toString());
                File icon = iconFile(app.getString("id"));
                app.put("iconChKey", icon == null ? "" : hash(Files.readAllBytes(icon.toPath())));
                app.put("extra", app.getJSONObject("extra").toString());
                apps.put(app);
            }
            String chKey = hash(apps.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("respBody", new JSONObject().put("chKey", chKey).put("apps", apps));
        }
        if (kind.equals("getAppsIcon")) {
            JSONArray ids = request.getJSONObject("reqBody").getJSONArray("Ids");
            JSONArray icons = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                File icon = iconFile(ids.getString(i));
                if (icon != null) icons.put(new JSONObject().put("Id", ids.getString(i)).put("icon", base64(icon)));
            }
            return new JSONObject().put("respBody", new JSONObject().put("icons", icons));
        }
        return error(1001, "InvalidRequest", "Unknown req " + kind);
    }

    private static File iconFile(String id) {
        File dir = dataFile("webapp-icons");
        File icon = new File(dir, id + ".png");
        return icon.isFile() && dir.equals(icon.getParentFile()) ? icon : null;
    }

    private static JSONObject error(int code, String name, String description) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("name", name).put("description", description));
    }

    private static File dataFile(String name) {
        File file = dataFiles.get(name);
        return file != null ? file : new File(System.getProperty("stubs.data", "stubs/data"), name);
    }

    private static String readData(String name) {
        try {
            return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File[] pngs(String folder) {
        File[] files = dataFile(folder).listFiles((dir, name) -> name.endsWith(".png"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static String base64(File file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    private static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
