/*
 * Gives the app one shared Volley request queue and one image loader built on it; the first call
 * to getInstance creates both and every later call returns the same pair. Decoded images are kept
 * in an in-memory LRU cache keyed by URL, which the loader checks before it queues a network
 * request.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, and an image loader that keeps decoded images in a
 * memory cache of about 20 screens' worth of icons.
 */
public class NetworkRequestQueue {
    private static NetworkRequestQueue instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private NetworkRequestQueue(Context context) {
        // The application context is used so the lifetime singleton never holds on to an activity
        // passed in as the context.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so each bitmap counts as 1 and the cache keeps at most 20
            // images, dropping the least recently used when a 21st is put.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads calling at once cannot build two queues; the context argument
     * only matters on the first call and is ignored afterwards.
     */
    public static synchronized NetworkRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkRequestQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
