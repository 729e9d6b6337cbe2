/*
 * Supplies the launcher with web-app items through one shared instance. load first hands the
 * listener the apps already in WebAppsCache. Then, unless a reload is forced or the last sync is
 * at least four hours old, it stops there; otherwise it posts a getApps request carrying the
 * stored change key. When the server reports a new change key, the reply is normalized, cached and
 * delivered again, and icons are requested for apps that collectIconIds selects. The icon reply
 * stores the icons, delivers items built with them and clears listener. listener and iconCache are
 * instance state that each load call overwrites.
 */
package com.solmetro.launcher.webapps;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.network.HttpClientManager;
import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.message.MessageBody;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.apps.LauncherItem;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.storage.BitmapStorage;
import com.solmetro.launcher.util.CollectionUtils;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.WebAppsCache;
import com.solmetro.launcher.webapps.model.ServiceWebApp;
import com.solmetro.launcher.webapps.model.UrlWebApp;
import com.solmetro.launcher.webapps.model.WebApp;
import com.solmetro.launcher.webapps.model.WebAppIcon;
import com.solmetro.launcher.webapps.model.WebAppsResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppsManager implements ResponseCallback {

    /**
     * Four hours, 14,400,000 ms: the minimum age of the last sync before an unforced load contacts
     * the server again.
     */
    private static final long CACHE_INTERVAL = TimeUnit.HOURS.toMillis(4);

    private static final WebAppsManager INSTANCE = new WebAppsManager();

    /**
     * Set by each load; nulled by the icon callback after its one delivery.
     */
    private WebAppsCallback listener;

    /**
     * Bitmap store named webAppsIcons, recreated on every load; it receives fetched icons and is
     * consulted by WebAppsCache.getIcon when items are built.
     */
    private BitmapStorage iconCache;

    /**
     * Shared by the app-list and icon requests: at most 3 retries, 10 seconds apart, and the
     * condition's test returns true for every response.
     */
    private final RetryPolicy<Response> retryPolicy = ResponseRetryPolicy
            .builder()
            .setMaxRetries(3)
            .setDelay(10L, TimeUnit.SECONDS)
            .setCondition(new RetryCondition<Response>() {
                @Override
                public boolean test(Response response) {
                    return true;
                }
            })
            .build();

    private WebAppsManager() {

    }

    public static WebAppsManager getInstance() {
        return INSTANCE;
    }

    /**
     * The cached list is delivered synchronously before any request is sent, so a caller can get
     * onWebAppsLoaded more than once for one load. HostingApp must already hold a context, because
     * the icon store is built from it here.
     */
    public void load(WebAppsCallback listener, boolean forceReload) {
        this.listener = listener;
        iconCache = new BitmapStorage(HostingApp.getInstance().getContext(), "webAppsIcons");
        notifyWithCachedApps();
        fetchFromServer(forceReload);
    }

    /**
     * Returns without notifying when the cache is null or empty. Otherwise it passes an empty icon
     * list, which leaves icon lookup to WebAppsCache.getIcon with iconCache.
     */
    private void notifyWithCachedApps() {
        List<WebApp> cachedApps = WebAppsCache.getWebApps();
        if (cachedApps == null || cachedApps.isEmpty()) {
            return;
        }
        listener.onWebAppsLoaded(toItems(cachedApps, Collections.<WebAppIcon>emptyList()));
    }

    private void fetchFromServer(boolean forceReload) {
        // Without a forced reload, the server is asked only once the cached data is old enough
        if (!forceReload && WebAppsCache.getTimeSinceLastUpdate() < CACHE_INTERVAL) {
            return;
        }
        // Posts the getApps body, plus the X-ForceReload header when forced. This manager is the
        // callback, so the reply lands in onResponse.
        Request request = Request.post("com.blackberry.gdservice.appstore", "/bbd/appsStore/requests",
                buildRequestOptions(forceReload),
                new MessageBody(ContentType.JSON, buildRequestBody()));
        HttpClientManager.getInstance().send(request, retryPolicy, this);
    }

    /**
     * When the body does not parse as WebAppsResponse, only the force-reload outcome is recorded
     * (as false); sync time, cache and listener are left untouched.
     */
    @Override
    public void onResponse(Response response, Request request) {
        WebAppsResponse webAppsResponse = response.getBodyAs(WebAppsResponse.class);
        boolean hasResponse = webAppsResponse != null;
        // The force-reload flag is read back from the headers of the request that was sent, not
        // from remembered state.
        if (hasForceReload(request.getHeaders())) {
            WebAppsCache.setForceReloadSucceeded(hasResponse);
        }
        if (!hasResponse) {
            return;
        }
        // Every parsed reply restarts the four-hour window checked in fetchFromServer, even one
        // that turns out to be unchanged.
        WebAppsCache.updateLastSyncTime();
        // A change key equal to the one in LauncherConfigStore ends handling here: nothing is
        // saved and no further notification is sent.
        if (webAppsResponse.getChangeKey().equals(LauncherConfigStore.getWebAppsChangeKey())) {
            return;
        }
        // Rewrites scheme-less URLs to http before anything is cached or compared.
        List<WebApp> webApps = CollectionUtils.mapList(webAppsResponse.getWebApps(), new UrlNormalizer());
        // collectIconIds runs synchronously before saveWebApps, so its comparison sees the
        // previously cached list rather than the new one.
        if (!webApps.isEmpty()) {
            fetchIcons(webApps);
        }
        WebAppsCache.saveChangeKey(webAppsResponse.getChangeKey());
        WebAppsCache.saveWebApps(webApps);
        // Delivers the new list at once; the icon callback may deliver it a second time with
        // fetched icons.
        notifyWithCachedApps();
    }

    /**
     * Uses the first X-ForceReload header found. Boolean.parseBoolean turns anything but a
     * case-insensitive "true" into false, and false is returned when the header is absent.
     */
    private boolean hasForceReload(Request.HeaderEntry[] headers) {
        for (Request.HeaderEntry header : headers) {
            if (header.name.equals("X-ForceReload")) {
                return Boolean.parseBoolean(header.value);
            }
        }
        return false;
    }

    /**
     * When no app needs an icon, no request is sent and listener is not notified again.
     */
    private void fetchIcons(List<WebApp> webApps) {
        String[] iconIdsToLoad = collectIconIds(webApps);
        if (iconIdsToLoad.length == 0) {
            return;
        }
        Request iconRequest = Request.post("com.blackberry.gdservice.appstore", "/bbd/appsStore/requests",
                new Request.HeaderBuilder(),
                new MessageBody(ContentType.JSON, buildIconRequestBody(iconIdsToLoad)));
        HttpClientManager.getInstance().send(iconRequest, retryPolicy, new ResponseCallback() {
            @Override
            public void onResponse(Response response, Request request) {
                WebAppIcon[] icons = response.getBodyAs(WebAppIcon[].class);
                // A reply that fails to parse becomes an empty icon list, so items are still
                // delivered, only without fetched icons.
                List<WebAppIcon> iconList = icons == null ? Collections.<WebAppIcon>emptyList() : Arrays.asList(icons);
                // Items are built from the fetched list directly, before saveIcons stores it in
                // iconCache.
                List<LauncherItem> items = toItems(webApps, iconList);
                WebAppsCache.saveIcons(iconCache, iconList);
                // Only the first icon reply after a load reaches the listener; the next load sets
                // it again.
                if (listener != null) {
                    listener.onWebAppsLoaded(items);
                    listener = null;
                }
            }
        });
    }

    /**
     * Maps apps in order. Launch mode 1 asks for the service path, which createItem grants only to
     * http(s) URLs.
     */
    private List<LauncherItem> toItems(List<WebApp> webApps, final List<WebAppIcon> icons) {
        return CollectionUtils.mapList(webApps, new CollectionUtils.Mapper<WebApp, LauncherItem>() {
            @Override
            public LauncherItem apply(WebApp webApp) {
                boolean useNative = webApp.getExtras().getLaunchMode() == 1;
                return createItem(webApp, icons, useNative);
            }
        });
    }

    /**
     * Produces {"req":"getApps","reqBody":{"chKey":<stored key>}}. On JSONException the warning is
     * logged and the partly filled object is still sent.
     */
    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("req", "getApps");
            JSONObject requestBody = new JSONObject();
            requestBody.put("chKey", LauncherConfigStore.getWebAppsChangeKey());
            body.put("reqBody", requestBody);
        } catch (JSONException e) {
            Logger.warn(this, "WebApps", "JSONException occured when updating presence subscription.");
        }
        return body;
    }

    /**
     * onResponse later reads this same header back to learn whether the sync was forced.
     */
    private Request.HeaderBuilder buildRequestOptions(boolean forceReload) {
        Request.HeaderBuilder headers = new Request.HeaderBuilder();
        if (forceReload) {
            headers.add("X-ForceReload", "true");
        }
        return headers;
    }

    /**
     * Example: ids "a" and "b" give {"req":"getAppsIcon","reqBody":{"Ids":["a","b"]}}.
     */
    private JSONObject buildIconRequestBody(String[] iconIdsToLoad) {
        JSONObject body = new JSONObject();
        try {
            body.put("req", "getAppsIcon");
            JSONArray idsArray = new JSONArray();
            for (String iconId : iconIdsToLoad) {
                idsArray.put(iconId);
            }
            JSONObject requestBody = new JSONObject();
            requestBody.put("Ids", idsArray);
            body.put("reqBody", requestBody);
        } catch (JSONException e) {
            Logger.warn(this, "WebApps", "JSONException occured when updating presence subscription.");
        }
        return body;
    }

    private LauncherItem createItem(final WebApp webApp, final List<WebAppIcon> icons, final boolean useNative) {
        final BitmapDrawable icon = WebAppsCache.getIcon(webApp, icons, iconCache);
        String name = webApp.getName();
        String id = webApp.getId();
        String appToLaunch = webApp.getExtras().getAppToLaunch();
        String url = webApp.getExtras().getUrl();
        boolean hasUrl = false;
        if (!TextUtils.isEmpty(url)) {
            String scheme = Uri.parse(url).getScheme();
            hasUrl = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }
        // Only http(s) URLs in the native launch mode go through the open-url service
        if (hasUrl && useNative) {
            return new ServiceWebApp(icon, name, url, id);
        } else {
            return new UrlWebApp(icon, name, url, id, appToLaunch);
        }
    }

    private String[] collectIconIds(List<WebApp> webApps) {
        // Drops apps that IconUpToDatePredicate accepts against the currently cached list; the
        // rest are mapped through WebAppIdMapper into the ids sent with the icon request.
        List<WebApp> appsNeedingIcons = CollectionUtils.reject(webApps, new WebAppsCache.IconUpToDatePredicate(WebAppsCache.getWebApps()));
        List<String> iconIdsToLoad = CollectionUtils.mapList(appsNeedingIcons, new WebAppsCache.WebAppIdMapper());
        return iconIdsToLoad.toArray(new String[iconIdsToLoad.size()]);
    }

    /**
     * Mutates each app's extras in place and returns the same instance, so the mapped list shares
     * objects with the parsed response.
     */
    private static class UrlNormalizer implements CollectionUtils.Mapper<WebApp, WebApp> {

        @Override
        public WebApp apply(WebApp webApp) {
            String url = webApp.getExtras().getUrl();
            try {
                String scheme = Uri.parse(url).getScheme();
                if (TextUtils.isEmpty(scheme)) {
                    try {
                        URL normalizedUrl = new URL("http", url, "");
                        webApp.getExtras().setUrl(normalizedUrl.toString());
                    } catch (MalformedURLException e) {
                        //if the url is this bad, there is no way we can fix it
                    }
                }
            } catch (NullPointerException e) {
                //means that url is null
            }
            return webApp;
        }
    }

}
