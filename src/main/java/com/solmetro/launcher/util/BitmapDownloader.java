/*
 * Downloads an image over HTTP on a shared thread pool and hands the decoded Bitmap back on the
 * thread that asked for it. download builds a DownloadTask bound to a Handler for the caller's
 * Looper, or for the main Looper if the caller has none. The task runs the GET on a pool thread,
 * decodes the body and posts the outcome through that Handler. A 200 response that decodes gives
 * onBitmapLoaded. A non-200 status, a missing body or undecodable data gives onLoadFailed(null),
 * and an IOException gives onLoadFailed with that exception.
 */
package com.solmetro.launcher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solmetro.gd.apache.http.HttpResponse;
import com.solmetro.gd.apache.http.client.methods.HttpGet;
import com.solmetro.gd.apache.http.params.HttpConnectionParams;
import com.solmetro.gd.apache.http.params.HttpParams;
import com.solmetro.gd.net.GDHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Retrieves an image for a given link using HTTP GET request(s).
 */
public class BitmapDownloader {

    public interface BitmapCallback {

        void onBitmapLoaded(Bitmap bitmap);

        void onLoadFailed(Throwable e);
    }

    /**
     * One thread per available processor, so at most that many downloads run at once and later
     * ones wait in the queue.
     */
    private final ExecutorService executor;

    public static BitmapDownloader getInstance() {
        return SingletonHolder.instance;
    }

    private BitmapDownloader() {
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    public void download(String resource, BitmapCallback callback) {
        if (TextUtils.isEmpty(resource)) {
            // Null or empty input fails at once, on the caller's thread, without using the pool.
            callback.onLoadFailed(null);
            return;
        }
        enqueue(resource, callback, null);
    }

    private void enqueue(String resource, BitmapCallback callback, Handler handler) {
        // The Handler must be made here on the caller's thread, because inside the task
        // Looper.myLooper would look at the pool thread. download always passes null, so a caller
        // handler is always created.
        executor.execute(new DownloadTask(resource, callback,
                handler == null ? createCallerHandler() : handler));
    }

    private Handler createCallerHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return new Handler(looper);
    }

    class DownloadTask implements Runnable {

        private final String url;
        private final BitmapCallback callback;
        private final Handler handler;

        public DownloadTask(String url, BitmapCallback callback, Handler handler) {
            this.url = url;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            GDHttpClient client = new GDHttpClient();

            HttpParams params = client.getParams();
            // Connect timeout is 3000 ms; SoTimeout limits each wait for response data to 5000 ms.
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            client.setParams(params);
            try {
                HttpResponse response = client.execute(new HttpGet(url));
                Bitmap bitmap = decodeResponse(response);
                // The callback runs on the handler's thread, never on the pool thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            callback.onBitmapLoaded(bitmap);
                        } else {
                            callback.onLoadFailed(null);
                        }
                    }
                });
            } catch (final IOException e) {
                Logger.error(DownloadTask.class, "Bitmap retrieving exception " + e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoadFailed(e);
                    }
                });
            }
        }

        private Bitmap decodeResponse(HttpResponse response) {
            if (response == null || response.getEntity() == null) {
                return null;
            }
            // Any status other than 200 returns null, which run reports as onLoadFailed(null).
            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Bitmap bitmap = null;
            try {
                // decodeStream returns null for data it cannot decode, which also ends as
                // onLoadFailed(null).
                bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
            } catch (IOException e) {
                Logger.error(DownloadTask.class, "Decoding HTTP response failed. " + e);
            }
            return bitmap;
        }
    }

    private static final class SingletonHolder {
        private static final BitmapDownloader instance = new BitmapDownloader();
    }
}
