/*
 * Singleton that drives icon customization. It fetches the customization, then updates a
 * density-keyed icon cache from it and serves drawables with density fallback. requestIcons starts
 * one customization request. The reply removes cached densities the server no longer lists and
 * queues icons with newer timestamps, ordered by closeness to the requested density. Queued icons
 * are downloaded one at a time: each onIconFetched triggers fetchNextIcon until the queue is
 * empty. The fetchInProgress flag and the pending queue are shared by this chain.
 */
package com.solmetro.launcher.customization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Pair;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.models.CustomIcon;
import com.solmetro.launcher.models.Customization;
import com.solmetro.launcher.storage.BitmapStorage;
import com.solmetro.launcher.util.EventBus;
import com.solmetro.launcher.util.GdServiceUtils;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.ScreenUtils.IconDensity;
import com.solmetro.launcher.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomizationManager implements CustomizationFetcher.CustomizationListener, CustomIconFetcher.CustomIconListener {

    /**
     * Created eagerly when the class loads, so the hosting app context must already be available
     * then.
     */
    private static CustomizationManager instance = new CustomizationManager();
    /**
     * Fixed at construction; true only when the service has a non-empty server cluster.
     */
    private final boolean configured;
    private CustomizationFetcher fetcher;
    private CustomIcon currentIcon;
    private IconStorage iconCache;
    private boolean enabled;
    private CustomIconFetcher iconFetcher;
    private PriorityQueue<CustomIcon> pendingIcons;
    private Pair<ScreenUtils.IconDensity, ScreenUtils.IconDensity> densityFallback = null;
    /**
     * Set by requestIcons and used by onCustomizationReceived to order the download queue.
     */
    private CustomIconComparator iconComparator = null;
    /**
     * Covers the whole chain, from the customization request through the last icon download; it is
     * cleared on a null customization or when the queue drains.
     */
    private AtomicBoolean fetchInProgress = new AtomicBoolean(false);
    /**
     * Set to true on the first non-null customization and never reset here, so canRequest stays
     * false afterwards.
     */
    private boolean customizationReceived = false;

    private CustomizationManager() {
        fetcher = new CustomizationFetcher(this);
        iconFetcher = new CustomIconFetcher(this);
        Context context = HostingApp.getInstance().getContext();
        configured = isConfigured();
        iconCache = new DensityIconCache(new BitmapStorage(context, "icons"));
        enabled = LauncherConfigStore.isCustomizationEnabled();

        // Without a configured service, the stored enabled flag is forced off and every cached
        // icon file is deleted.
        if (!configured) {
            Logger.info(this, "Customization Service", "Customization service not configured for this environment. Clear customization data if available");
            LauncherConfigStore.setCustomizationEnabled(false);
            enabled = false;
            iconCache.clearAllIcons();
        }
    }

    public boolean canRequest() {
        return configured && !customizationReceived;
    }

    /**
     * Does nothing while a fetch is running, after a customization has arrived, or when the
     * service is unconfigured.
     */
    public synchronized void requestIcons(IconDensity density) {
        if (fetchInProgress.get()) return;
        if (!canRequest()) return;

        fetchInProgress.set(true);
        iconComparator = new CustomIconComparator(density);
        fetcher.requestCustomization();
    }

    private boolean isConfigured() {
        return !GdServiceUtils.getServerCluster("com.blackberry.gdservice.launcher-customization").isEmpty();
    }

    public static CustomizationManager getInstance() {
        return instance;
    }

    @Override
    public void onCustomizationReceived(Customization customization) {
        // A failed or error response only clears the in-progress flag, so a later requestIcons can
        // try again.
        if (customization == null) {
            fetchInProgress.set(false);
            return;
        }

        customizationReceived = true;

        boolean oldEnabled = enabled;
        enabled = customization.isEnabled();
        LauncherConfigStore.setCustomizationEnabled(enabled);

        // The state event is posted only on a change from enabled to disabled.
        if (!enabled && oldEnabled) {
            Logger.info(this, "Customization Service", "Customization service disabled");
            EventBus.post(Boolean.valueOf(enabled), "customization_state_changed");
        }

        // While disabled, cached icons are neither updated nor removed.
        if (!enabled) return;

        // PriorityQueue rejects an initial capacity below one, hence the minimum of 1 for an empty
        // icon list.
        PriorityQueue<CustomIcon> pendingIcons = new PriorityQueue<>(Math.max(customization.getIcons().size(), 1), iconComparator);

        // Starts from every cached density and removes each one the response names; what remains
        // is deleted. Example: cache {A, B} and response {B, C} leave {A} to be cleared.
        Set<IconDensity> removeKeys = new HashSet<>(iconCache.getKnownDensities());

        Logger.info(this, "Customization Service", "Customization icon set update started");

        for (CustomIcon icon : customization.getIcons()) {
            // if there's an icon with this density available, we don't need to remove it
            removeKeys.remove(icon.getType());

            if (iconCache.shouldStore(icon.getType(), icon.getTimestamp()))
                pendingIcons.add(icon);
        }

        Logger.info(this, "Customization Service", "Customization icon set update : added/updated " + pendingIcons.size() + "; removed " + removeKeys.size() + ";");

        if (!removeKeys.isEmpty()) {
            iconCache.clearDensities(removeKeys);
            // Notifying resets the fallback choice, which may have pointed at a removed density.
            notifyIconsUpdated();
        }
        startIconUpdate(pendingIcons);
    }

    private void startIconUpdate(PriorityQueue<CustomIcon> pendingIcons) {
        if (pendingIcons.isEmpty()) return;

        fetchInProgress.set(true);
        this.pendingIcons = pendingIcons;

        Logger.info(this, "Customization Service", "Icon set update started");
        fetchNextIcon();
    }

    /**
     * Polling one icon and waiting for its callback keeps downloads sequential; an empty queue
     * ends the chain and clears the flag.
     */
    private void fetchNextIcon() {
        if (pendingIcons.isEmpty()) {
            Logger.info(this, "Customization Service", "Icon set update finished");
            fetchInProgress.set(false);
            return;
        }
        // Kept so the fetch callback can name the icon in its logs.
        currentIcon = pendingIcons.poll();
        Logger.info(this, "Customization Service", "Start fetching icon " + currentIcon.getName());
        iconFetcher.fetchIcon(currentIcon.getUrl());
    }

    public boolean isEnabled() {
        return configured && enabled;
    }

    public Drawable getIcon(IconDensity density, IconStorage.IconVariant variant) {
        if (!iconCache.hasIcon(density)) {
            IconDensity fallbackDensity = resolveFallbackDensity(density);
            Logger.info(this, "Customization Service", "Icon with required density " + density + " doesn't exists, using " + fallbackDensity + " as fallback");
            density = fallbackDensity;
        }

        // UNKNOWN means the cache is empty, so no drawable can be produced.
        if (density == IconDensity.UNKNOWN) return null;

        return iconCache.getDrawable(density, variant);
    }

    private Pair<ScreenUtils.IconDensity, ScreenUtils.IconDensity> findFallbackPair(ScreenUtils.IconDensity density) {
        // Sorting by DensityDistanceComparator puts the closest cached density first.
        if (iconCache.isEmpty()) return null;
        List<IconDensity> keys = new ArrayList<>(iconCache.getKnownDensities());
        Collections.sort(keys, new DensityDistanceComparator(density));
        return new Pair<>(density, keys.get(0));
    }

    private IconDensity resolveFallbackDensity(IconDensity density) {
        // Reuses the remembered choice only for the same requested density and only while that
        // fallback is still cached.
        if (densityFallback != null && densityFallback.first == density) {
            IconDensity fallbackDensity = densityFallback.second;

            if (iconCache.hasIcon(fallbackDensity))
                return fallbackDensity;
        }

        densityFallback = findFallbackPair(density);

        if (densityFallback == null)
            return IconDensity.UNKNOWN;

        return densityFallback.second;
    }

    @Override
    public void onIconFetched(CustomIcon customIcon) {
        // A failed or empty download is skipped so the remaining queue still gets fetched.
        if (customIcon == null || customIcon.getBase64Image() == null) {
            Logger.warn(this, "Customization Service", "Request for icon " + currentIcon.getName() + " failed");
            fetchNextIcon();
            return;
        }

        Logger.info(this, "Customization Service", "Request for icon " + currentIcon.getName() + " succeeded");
        // decodeByteArray returns null for data it cannot decode, which is handled below.
        byte[] imageData = Base64.decode(customIcon.getBase64Image(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        // Only a successful store notifies listeners; either way the chain moves on to the next
        // icon.
        if (bitmap == null) {
            Logger.warn(this, "Customization Service", "Decoding from Base64 for " + currentIcon.getName() + " failed.");
        } else if (iconCache.storeIcon(customIcon.getType(), bitmap, customIcon.getTimestamp())) {
            notifyIconsUpdated();
        } else {
            Logger.warn(this, "Customization Service", "Storing icon " + currentIcon.getName() + " failed.");
        }
        fetchNextIcon();
    }

    private void notifyIconsUpdated() {
        // invalidate picked fallback densities
        densityFallback = null;
        EventBus.post(new EventBus.Event("customization_icon_update"));
    }

    /**
     * Orders densities by distance from the target, measured as the absolute compareTo value and
     * capped at 2. Ties put the later enum constant first. Example: for a target at ordinal 3,
     * ordinals 2 and 4 tie at distance 1 and 4 comes first; ordinals 0 and 6 both cap at 2, so 6
     * comes first.
     */
    private static class DensityDistanceComparator implements Comparator {
        private final IconDensity targetDensity;

        public DensityDistanceComparator(IconDensity targetDensity) {
            this.targetDensity = targetDensity;
        }

        public int compareDistance(IconDensity lhs, IconDensity rhs) {
            int distanceLhs = Math.min(Math.abs(lhs.compareTo(targetDensity)), 2);
            int distanceRhs = Math.min(Math.abs(rhs.compareTo(targetDensity)), 2);

            int result = distanceLhs - distanceRhs;

            if (result == 0) result = rhs.compareTo(lhs);

            return result;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDistance((IconDensity) lhs, (IconDensity) rhs);
        }
    }

    /**
     * Orders icons by their density with the same distance rule, so the queue yields the icon
     * closest to the requested density first.
     */
    private static class CustomIconComparator implements Comparator {
        private final DensityDistanceComparator densityComparator;

        public CustomIconComparator(IconDensity density) {
            densityComparator = new DensityDistanceComparator(density);
        }

        public int compareIcons(CustomIcon lhs, CustomIcon rhs) {
            return densityComparator.compareDistance(lhs.getType(), rhs.getType());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareIcons((CustomIcon) lhs, (CustomIcon) rhs);
        }
    }
}
