/*
 * Serves the directory profile held in ProfileCache to listeners, and starts a network lookup only
 * when none is pending and the last completed one is over a day old. load registers the caller,
 * may start a ProfileLookup, and at once returns whatever is cached. When the lookup reports back
 * through onLoaded, the fetch time is recorded, the pending lookup is cleared, and the entry goes
 * to each registered listener. Listeners stay registered until removeListener is called.
 */
package com.solmetro.launcher.directory;

import com.solmetro.launcher.cache.ProfileCache;
import com.solmetro.launcher.util.UrlUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DirectoryCache implements DirectoryListener {

    private static final long CACHE_DURATION = TimeUnit.DAYS.toMillis(1);

    private final Set<DirectoryListener> listeners = new HashSet<DirectoryListener>();

    private long lastFetch = 0;

    private ProfileLookup lookup;

    public static DirectoryCache getInstance() {
        return Holder.instance;
    }

    private static final class Holder {
        private static final DirectoryCache instance = new DirectoryCache();
    }

    private DirectoryCache() {
    }

    private boolean isStale() {
        boolean expired = System.currentTimeMillis() - lastFetch > CACHE_DURATION;
        // A non-null lookup means a fetch is in flight, so no second one starts. With lastFetch at
        // 0 the first check always counts as expired, since the current time minus 0 exceeds one
        // day.
        return lookup == null && expired;
    }

    public synchronized IconEntry load(String account, DirectoryListener listener) {
        // Without the directory provider, the cached profile is cleared and lastFetch is reset to
        // 0, so the first load after the provider appears fetches at once; the caller is not
        // registered.
        if (!UrlUtils.hasServerProvider("com.solmetro.gdservice.enterprise.directory")) {
            clearCache();
            return null;
        }

        listeners.add(listener);

        if (isStale()) {
            fetch(account);
        }

        return ProfileCache.getInstance().getProfile();
    }

    public void removeListener(DirectoryListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onLoaded(IconEntry profile) {
        // ProfileLookup also calls this after failed responses, so a failure starts the one-day
        // wait too.
        lookup = null;
        lastFetch = System.currentTimeMillis();

        for (DirectoryListener listener : listeners) {
            listener.onLoaded(profile);
        }

    }

    private void fetch(String account) {
        lookup = new ProfileLookup(account, this);
        lookup.requestProfile();
    }

    private void clearCache() {
        ProfileCache.getInstance().clearProfile();
        lastFetch = 0;
    }

}
