/*
 * Writes every message at debug level under the one tag in TAG.
 */
package earphone.upgrade.core.util;

import android.util.Log;

public class AppLog {
    private static final String TAG = "EW002";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
