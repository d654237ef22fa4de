/*
 * Requests the external storage read and write permissions at runtime, asking only for those not
 * yet granted. The result callback becomes a short toast naming the first refused permission.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the storage permissions the app works with.
 */
public class PermissionController {

    public static final int REQUEST_BASE_PERMISSIONS = 1;

    private static final String[] BASE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void requestBasePermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : BASE_PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When both are already granted, no dialog is shown and no result callback follows.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_BASE_PERMISSIONS);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays; an empty result, as when the request
        // is cancelled, shows nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, "未获得权限：" + permissions[i], Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
