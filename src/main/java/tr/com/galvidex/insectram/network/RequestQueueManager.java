package tr.com.galvidex.insectram.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.g.g;

import com.a.a.a.k;
import com.a.a.a.p;
import com.a.a.n;
import com.a.a.o;

/**
 *  Uygulama genelinde tek bir istek kuyrugu tutar.
 * */

public class RequestQueueManager {
    private static RequestQueueManager instance;
    private o requestQueue;
    private k imageLoader;
    private static Context context;

    private RequestQueueManager(Context context) {
        RequestQueueManager.context = context;
        requestQueue = getRequestQueue();

        imageLoader = new k(requestQueue,
                new k.a() {
                    private final g<String, Bitmap>  cache = new g<>(20);
                });
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public o getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = p.a(context.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(n<T> req) {
        getRequestQueue().a(req);
    }

}
