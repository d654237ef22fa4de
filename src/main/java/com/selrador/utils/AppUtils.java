/*
 * Reads facts about the running app from the platform: its visible label and whether its process
 * is in the foreground.
 */
package com.selrador.utils;

import android.app.ActivityManager;
import android.content.Context;

public class AppUtils {

    public static String getAppName(Context context) {
        // The label comes from the manifest and is resolved through the package manager, so a
        // string resource gives the text for the current language.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** True unless this app's process runs in the foreground. */
    public static boolean isApplicationInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list can be null. In that case, and when no process matches the package
        // name, the app counts as being in the background.
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
