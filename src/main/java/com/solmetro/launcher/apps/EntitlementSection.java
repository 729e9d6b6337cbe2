/*
 * Wraps a catalog entitlement as an app entry whose icon is cached under the entitlement
 * identifier and the icon hash. refreshIcon picks the icon details and compares their hash with
 * the remembered one; when the hash changed it evicts the old cache entry. loadIcon then takes the
 * bitmap from ImageCache or starts a download, which reports back through onBitmapLoaded or
 * onLoadFailed, and both clear the loading flag. While that flag is set, refreshIcon returns at
 * once, so each instance runs one download at a time. An optional IconListener is told when a
 * downloaded icon is ready.
 */
package com.solmetro.launcher.apps;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.solmetro.gd.mam.GDCatalogIconDetails;
import com.solmetro.gd.mam.GDEntitlement;
import com.solmetro.launcher.util.BitmapDownloader;
import com.solmetro.launcher.util.ImageCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EntitlementSection extends AppInfo implements BitmapDownloader.BitmapCallback {

    private static final String TAG = EntitlementSection.class.getName();
    private GDEntitlement entitlement;
    private IconListener iconListener;
    /**
     * Empty means no known hash: cache lookups and evictions are skipped, and any non-empty hash
     * from the catalog counts as a change.
     */
    private String iconHash = "";
    private AtomicBoolean loading = new AtomicBoolean(false);

    public EntitlementSection(GDEntitlement oldEntitlement) {
        super(null, oldEntitlement.getName(), "");
        this.entitlement = oldEntitlement;
        refreshIcon();
    }

    public void refreshIcon() {
        if(loading.get()){
            return;
        }
        GDCatalogIconDetails iconDetails = findIconDetails();
        if(iconDetails==null){
            Log.e(TAG, "Application "+entitlement.getEntitlementIdentifier()+" icon details missed.");
            return;
        }
        // Example: remembered "" and a details hash of "abc" give true; the eviction does nothing
        // because the old hash is empty, and "abc" becomes the key for the later load and store.
        boolean iconNeedsUpdate = !iconHash.equals(iconDetails.getHash());
        if(iconNeedsUpdate){
            clearCachedIcon();
            setIconHash(iconDetails.getHash());
        }
        // An unchanged hash still reloads when no icon is held yet, as on first construction or
        // after a failed download.
        if(iconNeedsUpdate || icon==null){
            loadIcon(iconDetails.getUrl());
        }
    }

    /**
     * Returns the first listed icon with a non-empty URL; with no such entry or a null list it
     * falls back to the single icon, which may itself be null.
     */
    private GDCatalogIconDetails findIconDetails() {
        List<GDCatalogIconDetails> icons = entitlement.getIcons();
        if (icons != null) {
            for (GDCatalogIconDetails details : icons) {
                if (!TextUtils.isEmpty(details.getUrl())) {
                    return details;
                }
            }
        }
        return entitlement.getIcon();
    }

    private void setIconHash(String iconHash) {
        // A null hash is kept as empty so the isEmpty checks elsewhere never see null.
        this.iconHash = iconHash==null?"":iconHash;
    }

    public void clearCachedIcon() {
        if(!iconHash.isEmpty()) {
            ImageCache.getInstance().evict(entitlement.getEntitlementIdentifier(), iconHash);
        }
    }

    private void loadIcon(String url) {
        // A cache hit sets the icon on the spot without calling the listener; only a miss starts a
        // download.
        Bitmap bitmap = !iconHash.isEmpty()?ImageCache.getInstance().load(entitlement.getEntitlementIdentifier(), iconHash):null;
        if(bitmap==null) {
            Log.i(TAG,"loadIcon for: "+entitlement.getName());
            loading.set(true);
            BitmapDownloader.getInstance().download(url, this);
        }else {
            icon = new BitmapDrawable(bitmap);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        Log.i(TAG, "onImageLoaded: "+entitlement.getName());
        icon = new BitmapDrawable(bitmap);
        loading.set(false);
        // The hash used as the key cannot have moved since the download began, because refreshIcon
        // returns early while loading is set.
        ImageCache.getInstance().store(entitlement.getEntitlementIdentifier(), iconHash, bitmap);
        if(iconListener!=null){
            iconListener.onIconReady();
        }
    }

    @Override
    public void onLoadFailed(Throwable throwable) {
        Log.e(TAG, "onImageLoadError: "+entitlement.getName());
        // Clearing the flag and the hash lets the next refreshIcon retry the download, also while
        // an older icon is still shown.
        iconHash = "";
        loading.set(false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntitlementSection)) return false;
        EntitlementSection that = (EntitlementSection) o;
        // Equality rests only on the entitlement identifier, not on name or icon.
        if (!entitlement.getEntitlementIdentifier().equals(that.entitlement.getEntitlementIdentifier())) return false;
        return true;
    }

    public interface IconListener {
        void onIconReady();
    }
}
