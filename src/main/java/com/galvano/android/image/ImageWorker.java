/*
 * loadBitmap hands the download to a shared pool of two background threads, where fetch opens the
 * URL and decodes the stream. The result is then posted back through a Handler on the main looper.
 * fetch returns null on any exception, and BitmapFactory can also return null for data it cannot
 * decode, so listeners must accept null.
 */
package com.galvano.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.galvano.android.utils.JoypleLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches and decodes an image in the background and hands it to the listener on the main thread;
 * the listener gets null when the image cannot be had.
 */
public class ImageWorker {
    public interface ImageLoadingListener {
        void onLoadingComplete(Bitmap bitmap);
    }

    /**
     * Shared by every ImageWorker, so at most two images download at once and the rest wait in the
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void loadBitmap(final String url, final ImageLoadingListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadingComplete(bitmap);
                    }
                });
            }
        });
    }

    protected Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read, the same limits as RequestRunner's client.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Logged only at debug level; the caller learns of the failure through the null
            // result.
            JoypleLogger.d("[ImageWorker] %s : %s", url, e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
