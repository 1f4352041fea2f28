/*
 * Puts an in-memory LRU cache in front of ImageWorker. A cache hit answers at once on the caller's
 * thread; a miss answers later on the main thread, after the worker's download. The single
 * instance is created lazily under the class lock.
 */
package com.galvano.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.galvano.android.image.ImageWorker;

/**
 * Loads images by URL for the SDK (push captions, profile images), keeping the loaded ones in
 * memory so that a URL is fetched once.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final ImageWorker worker = new ImageWorker();
    /**
     * Sized in bytes, since each bitmap counts its getByteCount, so the cache holds up to 8 MiB of
     * pixels and drops the least recently used images beyond that. For example, a 1024x1024
     * ARGB_8888 image takes 4 MiB, so two fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadBitmap(final String url, final ImageWorker.ImageLoadingListener listener) {
        Bitmap cached = cache.get(url);
        if (cached != null) {
            listener.onLoadingComplete(cached);
            return;
        }
        worker.loadBitmap(url, new ImageWorker.ImageLoadingListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap) {
                // Failed loads are not cached, so the next request for that URL tries the download
                // again.
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
                listener.onLoadingComplete(bitmap);
            }
        });
    }
}
