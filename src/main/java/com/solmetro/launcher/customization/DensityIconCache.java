/*
 * Adds an in-memory cache over IconStorage that holds drawables for a single density at a time.
 * Storing or clearing a density drops the cached drawables when that density is the current one.
 * Loading a different density discards the old drawables before caching the new one.
 */
package com.solmetro.launcher.customization;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.solmetro.launcher.storage.BitmapStorage;
import com.solmetro.launcher.util.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class DensityIconCache extends IconStorage {

    private ScreenUtils.IconDensity currentDensity;
    private Map<IconVariant, Drawable> drawableCache = new HashMap<>();

    public void clearIfCurrentDensity(ScreenUtils.IconDensity inputDensity) {
        // Clears only when the given density equals the cached one.
        if (inputDensity != currentDensity) return;

        currentDensity = ScreenUtils.IconDensity.UNKNOWN;
        drawableCache.clear();
    }

    public DensityIconCache(BitmapStorage imageFileStorage) {
        super(imageFileStorage);
    }

    @Override
    public void clearIcons(ScreenUtils.IconDensity density) {
        clearIfCurrentDensity(density);
        super.clearIcons(density);
    }

    @Override
    public boolean storeIcon(ScreenUtils.IconDensity density, Bitmap bitmap, long timestamp) {
        clearIfCurrentDensity(density);
        return super.storeIcon(density, bitmap, timestamp);
    }

    @Override
    public Drawable getDrawable(ScreenUtils.IconDensity density, IconVariant iconVariant) {
        // A hit needs both the current density and an already loaded variant.
        if (density == currentDensity && drawableCache.containsKey(iconVariant))
            return drawableCache.get(iconVariant);

        Drawable drawable = super.getDrawable(density, iconVariant);

        // A failed load leaves the cached density and drawables unchanged.
        if (drawable == null) return null;

        // Drops the previous density's drawables so the map never mixes variants of two densities.
        if (currentDensity != density) clearIfCurrentDensity(currentDensity);

        currentDensity = density;
        drawableCache.put(iconVariant, drawable);
        return drawable;
    }
}
