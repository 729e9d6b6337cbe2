package com.solmetro.launcher.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.storage.BitmapStorage;
import com.solmetro.launcher.webapps.model.WebApp;
import com.solmetro.launcher.webapps.model.WebAppIcon;
import com.solmetro.launcher.webapps.model.WebAppsResponse;

import java.util.Collections;
import java.util.List;

/**
 * The web-apps cache: the app list (as the registered WebAppsResponse JSON), its change key and
 * the last sync time in LauncherConfigStore, and the icons as "<app id>.png" in a BitmapStorage.
 */
public class WebAppsCache {

    /**
     * The cached apps, empty when nothing is cached or the cache can't be read.
     */
    public static List<WebApp> getWebApps() {
        String json = LauncherConfigStore.getWebAppsJson();
        // A missing or empty JSON string counts as no cache; a null result from the converter also
        // gives an empty list.
        WebAppsResponse cached = TextUtils.isEmpty(json) ? null : converter().fromJson(json);
        return cached == null ? Collections.<WebApp>emptyList() : cached.getWebApps();
    }

    public static void saveWebApps(List<WebApp> webApps) {
        // Stores the change key current at save time, so call saveChangeKey first when both
        // change.
        LauncherConfigStore.setWebAppsJson(converter().toJson(new WebAppsResponse(LauncherConfigStore.getWebAppsChangeKey(), webApps)));
    }

    public static void saveChangeKey(String changeKey) {
        LauncherConfigStore.setWebAppsChangeKey(changeKey);
    }

    public static long getTimeSinceLastUpdate() {
        // With no sync time stored (0), this is the whole current epoch time, as large as the
        // result can get.
        return System.currentTimeMillis() - LauncherConfigStore.getWebAppsLastReqTime();
    }

    public static void updateLastSyncTime() {
        LauncherConfigStore.setWebAppsLastReqTime(System.currentTimeMillis());
    }

    /**
     * A failed forced reload clears the sync time, so the next load asks the server again.
     */
    public static void setForceReloadSucceeded(boolean succeeded) {
        if (!succeeded) {
            // A success leaves the time set by updateLastSyncTime as it is.
            LauncherConfigStore.setWebAppsLastReqTime(0L);
        }
    }

    public static void saveIcons(BitmapStorage storage, List<WebAppIcon> icons) {
        for (WebAppIcon icon : icons) {
            Bitmap bitmap = decode(icon);
            // An icon that fails to decode is skipped, so a stored copy from an earlier save
            // stays.
            if (bitmap != null) {
                storage.saveBitmap(iconFileName(icon.getId()), bitmap);
            }
        }
    }

    /**
     * The app's icon from the fresh icons, else from the storage; null when neither has it.
     */
    public static BitmapDrawable getIcon(WebApp webApp, List<WebAppIcon> freshIcons, BitmapStorage storage) {
        Bitmap bitmap = null;
        for (WebAppIcon icon : freshIcons) {
            // The first fresh icon with the app's id is used; if it fails to decode, the stored
            // copy is tried instead.
            if (icon != null && TextUtils.equals(icon.getId(), webApp.getId())) {
                bitmap = decode(icon);
                break;
            }
        }
        if (bitmap == null) {
            bitmap = storage.loadBitmap(iconFileName(webApp.getId()));
        }
        return bitmap == null ? null : new BitmapDrawable(HostingApp.getInstance().getContext().getResources(), bitmap);
    }

    private static String iconFileName(String appId) {
        // Ids become file names directly, e.g. id "42" is stored as "42.png".
        return appId + ".png";
    }

    /**
     * Null for a missing entry (the icon parser leaves null slots) or bad image data.
     */
    private static Bitmap decode(WebAppIcon icon) {
        if (icon == null || icon.getEncodedImage() == null) return null;
        try {
            return BitmapUtils.decodeBase64(icon.getEncodedImage());
        } catch (IllegalArgumentException e) {
            Logger.warn(WebAppsCache.class, "WebApps", "Bad icon data for " + icon.getId());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Converter<WebAppsResponse> converter() {
        return Converter.ConverterRegistry.find(WebAppsResponse.class, ContentType.JSON);
    }

    /**
     * True for an app whose cached entry (same id) has the same icon change key.
     */
    public static class IconUpToDatePredicate implements CollectionUtils.Predicate<WebApp> {
        private final List<WebApp> cachedApps;

        public IconUpToDatePredicate(List<WebApp> cachedApps) {
            this.cachedApps = cachedApps;
        }

        @Override
        public Boolean apply(WebApp webApp) {
            for (WebApp cached : cachedApps) {
                if (TextUtils.equals(cached.getId(), webApp.getId())) {
                    // The first cached entry with the id decides; an app missing from the cache
                    // counts as not up to date.
                    return TextUtils.equals(cached.getIconChangeKey(), webApp.getIconChangeKey());
                }
            }
            return false;
        }
    }

    public static class WebAppIdMapper implements CollectionUtils.Mapper<WebApp, String> {
        @Override
        public String apply(WebApp webApp) {
            return webApp.getId();
        }
    }
}
