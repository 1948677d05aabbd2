/*
 * Reports whether the device has an active network that is both available and connected, asking
 * the ConnectivityManager system service on each call.
 */
package tr.com.galvidex.insectram.network;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils {

    /**
     * Internete baglanti varsa true donderir
    * */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && (cm.getActiveNetworkInfo().isAvailable()) && cm.getActiveNetworkInfo().isConnected();
    }
}
