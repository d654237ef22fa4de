/*
 * Hosts the React Native screen and ties it to an over-the-air JS bundle updater. The constructor
 * publishes each instance through a static field. onCreate opens the splash screen, asks for base
 * permissions and configures the shared updater from the protected getters. getJSBundleFile
 * chooses which bundle path to return. When the updater calls updateFinished, the React host is
 * cleared and the activity is recreated through a posted Runnable, and touch dispatch is filtered
 * so only some action types reach the views.
 */
package com.selrador;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.aerofs.reactnativeautoupdater.ReactNativeAutoUpdater;
import com.facebook.react.ReactActivity;
import com.reactnativecomponent.splashscreen.RCTSplashScreen;

import javax.annotation.Nullable;

import startCheck.StartCheck;

import util.PermissionController;
import util.Util;

public class MainActivity extends ReactActivity implements ReactNativeAutoUpdater.Interface {

    @SuppressLint("StaticFieldLeak")
    public static MainApplication mainApplication;

    public MainActivity(){
        // Set during construction, so getMainActivity() already returns this instance inside
        // onCreate, and after each recreate() it points at the newest instance.
        mainActivity = this;
    }

    private static MainActivity mainActivity;
    @SuppressLint("StaticFieldLeak")
    private static ReactNativeAutoUpdater updater;

    public static MainActivity getMainActivity(){
        return mainActivity;
    }
    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "yundown";
    }

    protected String getUpdateMetadataUrl() {

        return "https://updates.example/release/easy/ly/update.json"; // Metadata file location for update information
    }

    protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType getAllowedUpdateType() {

        return ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType.PATCH;
    }

    protected String getMetadataAssetName() {

        return "metadata.android.json";
    }

    protected String getHostnameForRelativeDownloadURLs() {

        return "https://updates.example";
    }

    protected boolean getShowProgress() {
        return true;
    }

    protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency getUpdateFrequency() {
        return ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency.EACH_TIME;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @SuppressWarnings("Override")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private void updateFinishedHandlerPost() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The host is cleared before recreate() so the recreated activity does not come
                // back onto the previous React host.
                mainApplication.getReactNativeHost().clear();
                getMainActivity().recreate();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        RCTSplashScreen.openSplashScreen(getMainActivity());
        super.onCreate(savedInstanceState);

        PermissionController.requestBasePermissions(this);
        updater = ReactNativeAutoUpdater.getInstance(MainActivity.this);
        // Each setter returns the updater so the calls chain; every configured value comes from
        // the overridable getters above.
        updater.setUpdateMetadataUrl(getUpdateMetadataUrl())
                .setMetadataAssetName(getMetadataAssetName())
                .setUpdateFrequency(getUpdateFrequency())
                .setUpdateTypesToDownload(getAllowedUpdateType())
                .setHostnameForRelativeDownloadURLs(
                        getHostnameForRelativeDownloadURLs()) // Parse relative download URLs against this base URL
                .showProgress(getShowProgress())
                .setParentActivity(MainActivity.this);
    }



    @Override
    public void updateFinished() {

        // Posting moves the reload onto the handler's looper thread, whatever thread the updater
        // calls this from.
        updateFinishedHandlerPost();
    }

    @Nullable
    protected String getJSBundleFile() {
        try {
            // Prefixing the version name ties the stored bundle file name to the installed app
            // version; if the package lookup fails, the static name keeps whatever value it had.
            ReactNativeAutoUpdater.RNAU_STORED_JS_FILENAME = Util.getVersionName(getApplicationContext()) + "_index.android.bundle";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When the start check fails, the stored bundle is deleted and null is returned instead of
        // an updater path; a failed delete is only logged.
        if(StartCheck.checkJsStart(getApplicationContext())!=true){
            try {
                ReactNativeAutoUpdater.deleteJsBundle(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        // Fetches the updater and sets the asset name here rather than relying on the
        // configuration done in onCreate.
        updater = ReactNativeAutoUpdater.getInstance(MainActivity.this);
        updater.setMetadataAssetName(getMetadataAssetName());
        return updater.getLatestJSCodeLocation();
    }


    // Only down, move, up and scroll events are passed on; all others are consumed here
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every forwarded action still returns false. getAction() is not masked, so multi-touch
        // actions carrying a pointer index, as well as cancel, land in the default branch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                super.dispatchTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_SCROLL:
                super.dispatchTouchEvent(ev);
                return false;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Called after super so PermissionController, which asked for base permissions in
        // onCreate, receives the grant results.
        PermissionController.onRequestPermissionsResult(MainActivity.this,requestCode,permissions,grantResults);
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see the newest one rather than the
        // launch intent.
        setIntent(intent);
    }


}
