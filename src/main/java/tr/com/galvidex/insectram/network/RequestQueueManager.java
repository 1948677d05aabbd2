/*
 * Keeps one process-wide instance, created on the first getInstance call, that owns a single
 * Volley request queue and an image loader with a small in-memory bitmap cache. Tasks reach the
 * queue through getRequestQueue or addToRequestQueue.
 */
package tr.com.galvidex.insectram.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 *  Uygulama genelinde tek bir istek kuyrugu tutar.
 * */

public class RequestQueueManager {
    private static RequestQueueManager instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Static so that getRequestQueue can build the queue from it; only the application context is
     * handed to Volley.
     */
    private static Context context;

    private RequestQueueManager(Context context) {
        RequestQueueManager.context = context;
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache's default size counts entries, so at most 20 bitmaps are kept and
                    // the least recently used one is evicted first.
                    private final LruCache<String, Bitmap>  cache = new LruCache<>(20);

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
     * Synchronized so two threads cannot both create an instance; the context from the first call
     * is the one kept.
     */
    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

}
