// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
// Data come from the settings JSON named by system property "gd.settings"
// (default stubs/data/gd-settings.json), read anew on each call.
package com.solmetro.gd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class GDAndroid {
    private static final GDAndroid INSTANCE = new GDAndroid();
    private final AtomicInteger requestIds = new AtomicInteger();
    private volatile Context appContext;

    public static GDAndroid getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context; inter-app messages are started from it. */
    public void activityInit(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    /** The application context kept by activityInit, null before it. */
    public Context getApplicationContext() {
        return appContext;
    }

    public Vector<GDServiceProvider> getServiceProviders() {
        Vector<GDServiceProvider> providers = new Vector<>();
        JSONArray list = settings().optJSONArray("serviceProviders");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            Vector<GDServiceDetail> services = new Vector<>();
            JSONArray s = p.optJSONArray("services");
            for (int j = 0; s != null && j < s.length(); j++) {
                JSONObject d = s.optJSONObject(j);
                services.add(new GDServiceDetail(d.optString("identifier"), d.optString("version"),
                        "server".equals(d.optString("type")) ? GDServiceProviderType.GDSERVICEPROVIDERSERVER
                                : GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION));
            }
            Vector<GDAppServer> cluster = new Vector<>();
            JSONArray c = p.optJSONArray("serverCluster");
            for (int j = 0; c != null && j < c.length(); j++) {
                JSONObject a = c.optJSONObject(j);
                cluster.add(new GDAppServer(a.optString("server"), a.optInt("port"), a.optInt("priority")));
            }
            providers.add(new GDServiceProvider(p.optString("identifier"), p.optString("address", null), services, cluster));
        }
        return providers;
    }

    /** Providers offering serviceId of that type, in that version (null = any version). */
    public Vector<GDServiceProvider> getServiceProvidersFor(String serviceId, String version, GDServiceProviderType type) {
        Vector<GDServiceProvider> found = new Vector<>();
        for (GDServiceProvider provider : getServiceProviders()) {
            for (GDServiceDetail service : provider.getServices()) {
                if (service.getIdentifier().equals(serviceId) && service.getProviderType() == type
                        && (version == null || version.equals(service.version))) {
                    found.add(provider);
                    break;
                }
            }
        }
        return found;
    }

    public Map<String, Object> getApplicationConfig() {
        Map<String, Object> config = new HashMap<>();
        JSONObject json = settings().optJSONObject("applicationConfig");
        for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            config.put(key, json.opt(key));
        }
        return config;
    }

    /** Returns a new request id; the answer (error 0, the entitled versions or none) follows on the main looper. */
    public int getEntitlementVersions(String featureId, GDEntitlementVersionsRequestCallback callback) {
        final int id = requestIds.incrementAndGet();
        final List<GDVersion> versions = new ArrayList<>();
        JSONObject entitlements = settings().optJSONObject("entitlements");
        JSONArray list = entitlements == null ? null : entitlements.optJSONArray(featureId);
        for (int i = 0; list != null && i < list.length(); i++) {
            versions.add(new GDVersion(list.optString(i)));
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceivedEntitlementVersions(id, 0, versions));
        return id;
    }

    private static JSONObject settings() {
        String path = System.getProperty("gd.settings", "stubs/data/gd-settings.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read container settings " + path, e);
        }
    }
}
