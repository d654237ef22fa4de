/*
 * Returns the versionName of the app's own installed package, letting NameNotFoundException pass
 * to the caller.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
