// Stand-in for the auto-updater library the app was built with: npm's react-native-auto-updater
// lacks the static members the app uses. It finds and deletes the stored bundle. The app never asks
// it to check for updates, so it downloads nothing and its update settings have no use here.
package com.aerofs.reactnativeautoupdater;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public class ReactNativeAutoUpdater {

    public static String RNAU_STORED_JS_FILENAME = "main.android.jsbundle";

    public enum ReactNativeAutoUpdaterFrequency {
        EACH_TIME, DAILY, WEEKLY
    }

    public enum ReactNativeAutoUpdaterUpdateType {
        MAJOR, MINOR, PATCH
    }

    public interface Interface {
        void updateFinished();
    }

    private static ReactNativeAutoUpdater ourInstance;
    /** The latest context asked with: each test or run of the host has an application of its own. */
    private Context context;

    public static ReactNativeAutoUpdater getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ReactNativeAutoUpdater();
        }
        ourInstance.context = context.getApplicationContext();
        return ourInstance;
    }

    /**
     * This setter and the others below ignore their argument and only return this, while the real
     * updater keeps each setting for its update check.
     */
    public ReactNativeAutoUpdater setUpdateMetadataUrl(String url) {
        return this;
    }

    public ReactNativeAutoUpdater setMetadataAssetName(String metadataAssetName) {
        return this;
    }

    public ReactNativeAutoUpdater setUpdateFrequency(ReactNativeAutoUpdaterFrequency frequency) {
        return this;
    }

    public ReactNativeAutoUpdater setUpdateTypesToDownload(ReactNativeAutoUpdaterUpdateType updateType) {
        return this;
    }

    public ReactNativeAutoUpdater setHostnameForRelativeDownloadURLs(String hostname) {
        return this;
    }

    public ReactNativeAutoUpdater showProgress(boolean showProgress) {
        return this;
    }

    public ReactNativeAutoUpdater setParentActivity(Activity activity) {
        return this;
    }

    private static File storedBundle(Context context) {
        return new File(context.getFilesDir(), RNAU_STORED_JS_FILENAME);
    }

    /** The stored bundle's path, or null when none is stored. */
    public String getLatestJSCodeLocation() {
        File bundle = storedBundle(context);
        return bundle.exists() ? bundle.getAbsolutePath() : null;
    }

    public static void deleteJsBundle(Context context) {
        storedBundle(context).delete();
    }
}
