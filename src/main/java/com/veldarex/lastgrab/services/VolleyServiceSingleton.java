package com.veldarex.lastgrab.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue and image loader (with an in-memory bitmap cache).
 */
public class VolleyServiceSingleton {

    private static Context mContext;
    private static VolleyServiceSingleton mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * Called at app start, before the first getInstance. A new application (as a test host makes)
     * stops the old queue and gets its own.
     */
    public static synchronized void init(Context context) {
        mContext = context.getApplicationContext();
        if (mInstance != null) {
            mInstance.mRequestQueue.stop();
            mInstance = null;
        }
    }

    private VolleyServiceSingleton() {
        mRequestQueue = Volley.newRequestQueue(mContext);
        // an eighth of the heap, counted in kilobytes
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleyServiceSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleyServiceSingleton();
        }
        return mInstance;
    }

    public RequestQueue gerRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
