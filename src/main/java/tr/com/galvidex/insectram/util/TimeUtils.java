package tr.com.galvidex.insectram.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current time in the forms the app stores: epoch milliseconds for check times, text for work
 * order start and finish times.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static Locale getLocale(Context context) {
        // This is the primary locale of the current configuration.
        return context.getResources().getConfiguration().locale;
    }

    public static long getCurrentTime() {
        // Wall-clock milliseconds, which move if the device clock is changed.
        return System.currentTimeMillis();
    }

    public static String currentTime() {
        // Locale.US keeps the digits ASCII on every device. The time is local, with no zone, for
        // example "2026-12-14 11:00:00".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
