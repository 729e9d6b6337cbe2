/*
 * Stores one icon per density as two PNG files through BitmapStorage: an ACTIVE bitmap and a
 * half-transparent IDLE copy. Per-density timestamps come from LauncherConfigStore as
 * IconTimestamps. hasIcon, isEmpty and getKnownDensities read only those timestamps, never the
 * files, so the timestamps act as the index of what is stored.
 */
package com.solmetro.launcher.customization;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.solmetro.launcher.cache.LauncherConfigStore;
import com.solmetro.launcher.storage.BitmapStorage;
import com.solmetro.launcher.util.BitmapUtils;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.ScreenUtils.IconDensity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IconStorage {
    private BitmapStorage fileCache;
    private IconTimestamps timestamps;

    public enum IconVariant {
        ACTIVE,
        IDLE
    }

    public IconStorage(BitmapStorage imageFileStorage) {
        this.fileCache = imageFileStorage;
        timestamps = LauncherConfigStore.getCustomizationCacheIcons();
    }


    public Drawable getDrawable(IconDensity density, IconVariant iconVariant) {
        return fileCache.loadDrawable(iconFileName(density, iconVariant));
    }

    /**
     * The timestamp is recorded only when both files are saved. After a partial failure the
     * density keeps its old timestamp, so shouldStore still reports a newer timestamp as stale.
     */
    public boolean storeIcon(IconDensity density, Bitmap bitmap, long timestamp) {
        Bitmap prepared = BitmapUtils.renderDrawable(bitmap);
        Bitmap transparent = BitmapUtils.makeHalfTransparent(prepared);
        boolean normalResult = fileCache.saveBitmap(iconFileName(density, IconVariant.ACTIVE), prepared);
        boolean transparentResult = fileCache.saveBitmap(iconFileName(density, IconVariant.IDLE), transparent);

        if (normalResult && transparentResult) {
            Logger.info(this, "Customization Service", "Storing icon for " + density + " result : succeeded");
            timestamps.putTimestamp(density, timestamp);
            return true;
        }

        Logger.info(this, "Customization Service", "Storing icon for " + density + " result : failed");
        return false;
    }

    public void clearIcons(IconDensity density) {
        Logger.info(this, "Customization Service", "Clear customization icons for " + density);
        // The timestamp goes first; from then on the density no longer counts as stored, whatever
        // the file removals do.
        timestamps.removeTimestamp(density);
        fileCache.removeBitmap(iconFileName(density, IconVariant.ACTIVE));
        fileCache.removeBitmap(iconFileName(density, IconVariant.IDLE));
    }

    public void clearDensities(Collection<IconDensity> densities) {
        for (IconDensity density : densities)
            clearIcons(density);
    }

    public void clearAllIcons() {
        // Iterates over a copy, since clearIcons removes entries from the underlying timestamps.
        clearDensities(getKnownDensities());
    }

    public Set<IconDensity> getKnownDensities() {
        // A read-only copy, so clearing while iterating over it (clearAllIcons) is safe.
        return Collections.unmodifiableSet(new HashSet<>(timestamps.getKeys()));
    }

    public boolean shouldStore(IconDensity density, long timestamp) {
        // UNKNOWN is never stored; any other density needs to be absent or strictly older.
        if (density == IconDensity.UNKNOWN) return false;

        return timestamps.isStale(density, timestamp);
    }

    public boolean hasIcon(IconDensity density) {
        return timestamps.hasIcon(density);
    }

    public boolean isEmpty() {
        return timestamps.isEmpty();
    }

    private static String iconFileName(IconDensity density, IconVariant iconVariant) {
        // Produces names of the form icon_<density>_<active or idle>.png from the lowercased enum
        // names.
        return String.format("icon_%s_%s.png", density.name().toLowerCase(), iconVariant.name().toLowerCase());
    }
}
