/*
 * Keeps images as PNG files in one directory, with an in-memory list of their file names as the
 * index. The index is rebuilt from the directory listing when the singleton is first created, so
 * entries last between runs. Each public call turns a caller key and a URL into one file name.
 * store writes only if that name is not indexed. load returns null for names not indexed and drops
 * a name whose file cannot be decoded. evict removes both the name and the file.
 */
package com.solmetro.launcher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageCache {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ImageCache instance = null;
    private static final String ROOT_DIR = "WEB_APPS_IMAGE_CACHE";
    private final static Object lock = new Object();

    /**
     * File names in ROOT_DIR; each read or change after construction locks on this list.
     */
    private List<String> cacheIndex;

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ImageCache();
            }
        }
        return instance;
    }

    private ImageCache() {
        prepareCache();
        // The directory is created before it is listed, so a first run starts with an empty index.
        cacheIndex = new ArrayList<>(readCacheIndex());
    }

    public void store(String key, String forUrl, Bitmap bitmap) {
        key = buildKey(key, forUrl);
        // The check, the add and the write are done under one lock so that two stores for the
        // same key add only one index entry, and a load waits until the file is written.
        synchronized (cacheIndex) {
            if (hasEntry(key)) {
                return;
            }
            cacheIndex.add(key);
            // If the write fails, the name stays indexed until a load finds no decodable file and
            // drops it.
            writeBitmap(key, bitmap);
        }
    }

    public Bitmap load(String key, String forUrl) {
        key = buildKey(key, forUrl);
        if (!hasEntry(key)) {
            return null;
        }
        Bitmap data = readBitmap(key);
        // A missing or undecodable file only drops the index entry; a file left on disk is listed
        // again on the next start.
        if (data == null) {
            removeEntry(key, false);
        }
        return data;
    }

    public void evict(String key, String forUrl) {
        removeEntry(buildKey(key, forUrl), true);
    }

    /**
     * removeFile is true only from evict; load passes false.
     */
    private void removeEntry(String key, boolean removeFile) {
        synchronized (cacheIndex) {
            cacheIndex.remove(key);
        }
        if (removeFile) {
            deleteBitmap(key);
        }
    }

    private boolean hasEntry(String key) {
        synchronized (cacheIndex) {
            return cacheIndex.contains(key);
        }
    }

    private static String buildKey(String key, String forUrl) {
        // The URL is encoded, so its slashes don't make the file name a path.
        return new StringBuilder(startKey(key))
                .append(Uri.encode(forUrl))
                .toString();
    }

    private static StringBuilder startKey(String key) {
        return new StringBuilder(key).append(".");
    }

    private static void prepareCache() {
        File dir = new File(ROOT_DIR);
        if (!dir.exists()) {
            Logger.debug(ImageCache.class, "prepareCache: creating " + ROOT_DIR);
            dir.mkdir();
        } else {
            Logger.debug(ImageCache.class, "prepareCache: exists " + ROOT_DIR);
        }
    }

    private static List<String> readCacheIndex() {
        // listFiles returns null when the directory cannot be listed, and the files.length below
        // then throws.
        File cacheDir = new File(ROOT_DIR + '/');
        java.io.File[] files = cacheDir.listFiles();
        List<String> fileNames = new ArrayList<>(files.length);
        for (java.io.File file : files) {
            fileNames.add(file.getName());
        }
        Logger.debug(ImageCache.class, "readCacheIndex: cache items count " + fileNames.size());
        return fileNames;
    }

    private static boolean writeBitmap(String key, Bitmap data) {
        File file = new File(ROOT_DIR, key);
        FileOutputStream stream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            stream = new FileOutputStream(file);
            // The quality argument 0 has no effect for PNG.
            data.compress(Bitmap.CompressFormat.PNG /*Note: No quality loss*/, 0, stream);
            return true;
        } catch (IOException e) {
            Logger.error(ImageCache.class, "Failed to write screenshot image data. " + e);
            return false;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    private static Bitmap readBitmap(String key) {
        File file = new File(ROOT_DIR, key);
        // A missing file gives null, as does a file that decodeStream cannot parse.
        if (!file.exists()) {
            return null;
        }
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Logger.error(ImageCache.class, "Failed to read screenshot image data. " + e);
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    private static void deleteBitmap(String key) {
        File file = new File(ROOT_DIR, key);
        // A failed delete is only logged; the index entry is already gone.
        if (!file.delete()) {
            Logger.error(ImageCache.class, "Failed to delete screenshot image data. ");
        }
    }
}
