/*
 * Keeps an ordered list of candidate app servers for each service key; the head of the list is the
 * server that requests use. Each list is fetched from GdServiceUtils the first time its key is
 * used. The head is dropped when a caller asks for a fallback, and all lists are fetched again on
 * config or policy update events. Every read and write of the map happens under a lock on the map
 * itself, so lookups, fallbacks and refreshes never interleave.
 */
package com.solmetro.launcher.network;

import android.support.v4.util.ArrayMap;

import com.solmetro.gd.GDAppServer;
import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.GdServiceUtils;
import com.solmetro.launcher.util.UrlUtils;

import java.util.List;
import java.util.Map;

public class ServerConfigCache {

    private final Map<String, List<GDAppServer>> serversByKey = new ArrayMap<>();

    private final EventBus.Listener<EventBus.Event> configListener = new EventBus.Listener<EventBus.Event>() {
        @Override
        public void onEvent(EventBus.Event event) {
            ServerConfigCache.this.refreshServers();
        }
    };

    public static ServerConfigCache getInstance() {
        return Holder.instance;
    }

    private ServerConfigCache() {
        EventBus.subscribe(configListener, EventBus.Event.class, "gd_config_update");
        EventBus.subscribe(configListener, EventBus.Event.class, "gd_policy_update");
    }

    public static String getBaseUrl(String service) {
        return getInstance().resolveBaseUrl(service);
    }

    /**
     * Despite its name, this removes the current head server and then reports whether any server
     * remains.
     */
    public static boolean hasFallbackServer(String service) {
        return getInstance().dropHeadServer(service);
    }

    private String resolveBaseUrl(String key) {
        synchronized (serversByKey) {
            ensureLoaded(key);
            List<GDAppServer> servers = getServers(key);
            // An empty list means every server was dropped. The list is reloaded for the next
            // call, and this call returns null, which makes DefaultRequestTask reject the request
            // as having no base URL.
            if (servers.isEmpty()) {
                loadServers(key);
                return null;
            }
            GDAppServer head = servers.get(0);
            String url = head.server;
            if (!UrlUtils.isHttpUrl(url)) {
                url = "https://" + url;
            }
            return url + ':' + head.port;
        }
    }

    private void ensureLoaded(String key) {
        if (!serversByKey.containsKey(key)) {
            loadServers(key);
        }
    }

    private void loadServers(String key) {
        serversByKey.put(key, GdServiceUtils.getServerCluster(key));
    }

    private boolean dropHeadServer(String key) {
        synchronized (serversByKey) {
            List<GDAppServer> servers = getServers(key);

            if (!servers.isEmpty()) {
                servers.remove(0);
            }

            return !servers.isEmpty();
        }
    }

    private List<GDAppServer> getServers(String key) {
        return serversByKey.get(key);
    }

    private void refreshServers() {
        synchronized (serversByKey) {
            for (Map.Entry<String, List<GDAppServer>> entry : serversByKey.entrySet()) {
                List<GDAppServer> newList = GdServiceUtils.getServerCluster(entry.getKey());
                List<GDAppServer> previouslyUsed = entry.getValue();
                // If the server currently at the head is still in the new list, it is moved back
                // to the front so that a refresh does not switch away from it. Otherwise the new
                // order is taken as it is.
                if (!previouslyUsed.isEmpty() && newList.contains(previouslyUsed.get(0))) { // keep the current server at the head of the list
                    newList.remove(previouslyUsed.get(0));
                    newList.add(0, previouslyUsed.get(0));
                }
                entry.setValue(newList);
            }
        }
    }

    private static final class Holder {
        private static final ServerConfigCache instance = new ServerConfigCache();
    }
}
