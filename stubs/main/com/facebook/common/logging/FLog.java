// Stand-in for Facebook's FLog: logs through android.util.Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {
    public static void e(String tag, String msg) {
        // This always logs, unlike FLog, which checks isLoggable first.
        Log.e(tag, msg);
    }

    public static void e(Class<?> cls, String msg) {
        Log.e(cls.getSimpleName(), msg);
    }
}
