/*
 * Reports true only when the auto-updater has a latest JS bundle path and that file is non-empty;
 * File.length is 0 for a missing file, so a missing file also yields false.
 */
package startCheck;

import android.content.Context;

import com.aerofs.reactnativeautoupdater.ReactNativeAutoUpdater;

import java.io.File;

/**
 * Decides whether the downloaded JS bundle can be started.
 */
public class StartCheck {

    public static boolean checkJsStart(Context context) {
        String location = ReactNativeAutoUpdater.getInstance(context).getLatestJSCodeLocation();
        return location != null && new File(location).length() > 0;
    }
}
