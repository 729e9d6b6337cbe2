/*
 * Keeps a key/value store in memory and writes it to one file in the background. Each write method
 * applies the change on the caller's thread to a JsonKeyValueStore delegate. If the delegate
 * reports success, it then restarts a 300 ms timer on a single-thread scheduler. When the timer
 * fires, Persister serializes the whole delegate and writes it to the path. Reads go straight to
 * the delegate and touch the disk only once, when the constructor loads the file. Put methods are
 * synchronized on this store, which also serializes access to the pending-save handle.
 */
package com.solmetro.launcher.storage;

import com.solmetro.launcher.util.FileUtils;
import com.solmetro.launcher.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Implementation of KeyValueStore that stores data on a specified path.
 * Main features:
 *  - the set of modification methods are exactly as KeyValueStore has.
 *  - all changes are kept in memory and then persisted on disk:
 *      + caching to eliminate disk I/O on reads
 *      + deferred data persistence to keep calling thread free
 */
public class DeferredKeyValueStore implements KeyValueStore {

    /**
     * One worker thread runs every save, so two writes of the file never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Persister persister = new Persister();

    private final String path;
    /**
     * Holds the future of the latest scheduled save so that the next change can cancel it; it is
     * read and set only from schedulePersist, inside the synchronized put methods.
     */
    private final AtomicReference<ScheduledFuture> pendingSave = new AtomicReference<ScheduledFuture>();
    final KeyValueStore delegate;

    public static KeyValueStore open(String pathname) {
        try {
            return new DeferredKeyValueStore(pathname);
        } catch (IOException e) {
            // The fallback has no path and no persister, so changes made to it are lost when the
            // process ends.
            Logger.warn(DeferredKeyValueStore.class, "LAUNCHER_LIB", "Failed to get access to config file, use in-memory storage");
            return new JsonKeyValueStore();
        }
    }

    public DeferredKeyValueStore(String pathname) throws IOException {
        // Reading the file may throw IOException, which open turns into the in-memory fallback;
        // text that is not valid JSON gives an empty store instead, because JsonKeyValueStore.load
        // swallows the parse error.
        delegate = new JsonKeyValueStore(FileUtils.readText(pathname));
        path = pathname;
    }

    abstract class SaveTask implements Callable<Boolean> {
        @Override
        public Boolean call() {
            return execute();
        }

        public Boolean execute() {
            // Runs the change at once on the calling thread, so a get right after a put sees the
            // new value before it reaches disk.
            boolean changed = perform();
            if (changed) {
                schedulePersist();
            }
            return changed;
        }

        protected abstract boolean perform();
    }

    @Override
    public synchronized <T extends Serializable> boolean putSerializable(final String key, final T value) {
        return new SaveTask() {
            protected boolean perform() {
                return delegate.putSerializable(key, value);
            }
        }.execute();
    }

    @Override
    public synchronized boolean putCollection(final String key, final Collection collection) {
        return new SaveTask() {
            protected boolean perform() {
                return delegate.putCollection(key, collection);
            }
        }.execute();
    }

    @Override
    public HashSet<Integer> getIntSet(String key) {
        return delegate.getIntSet(key);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return delegate.getFloat(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return delegate.getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return delegate.getString(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return delegate.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return delegate.getLong(key, defaultValue);
    }

    @Override
    public synchronized <V extends Serializable> boolean putMap(final String key, final Map<String, V> value) {
        return new SaveTask() {
            protected boolean perform() {
                return delegate.putMap(key, value);
            }
        }.execute();
    }

    @Override
    public <V extends Serializable> HashMap<String, V> getMap(String key, Class<V> valueClass) {
        return delegate.getMap(key, valueClass);
    }

    @Override
    public JSONObject getJsonObject(String key) {
        return delegate.getJsonObject(key);
    }

    @Override
    public synchronized boolean putJsonObject(final String key, final JSONObject value) {
        return new SaveTask() {
            protected  boolean perform() {
                return delegate.putJsonObject(key, value);
            }
        }.execute();
    }

    @Override
    public synchronized boolean putNull(final String key) {
        return new SaveTask() {
            protected boolean perform() {
                return delegate.putNull(key);
            }
        }.execute();
    }

    @Override
    public String serialize() {
        return delegate.serialize();
    }

    private final class Persister implements Runnable {
        @Override
        public void run() {
            try {
                // Serializes the full delegate at run time, so the write captures every change
                // made up to that moment, not only the one that scheduled it.
                FileUtils.writeText(path, serialize());
            } catch (IOException e) {
                Logger.error(DeferredKeyValueStore.class, "LAUNCHER_LIB", "Failed to persist data.", e);
            }
        }
    }

    /**
     * Debounce: each change cancels the waiting save and starts a new 300 ms timer, so a burst of
     * puts ends in one write.
     */
    private void schedulePersist() {
        if (pendingSave.get() != null) {
            // cancel(false) doesn't interrupt a save that has already started; that save finishes,
            // and the new one writes again later. Example: puts at 0, 100 and 200 ms cancel the
            // first two timers and leave one write at about 500 ms.
            pendingSave.get().cancel(false);
        }
        pendingSave.set(executor.schedule(persister, 300L, TimeUnit.MILLISECONDS));
    }
}
