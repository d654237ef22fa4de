/*
 * Builds the React Native host from the splash-screen package and the app's own MainPackage. On
 * start, the application stores itself in a static field of MainActivity.
 */
package com.selrador;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactnativecomponent.splashscreen.RCTSplashScreenPackage;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Application that hosts the React Native instance; its bundle comes from MainActivity.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new RCTSplashScreenPackage(),
                    new MainPackage());
        }

        @Nullable
        @Override
        protected String getJSBundleFile() {
            // Called when the host builds its instance, so MainActivity.getMainActivity() must
            // already return a live activity by then.
            return MainActivity.getMainActivity().getJSBundleFile();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, which gives MainActivity a static handle on this
        // application.
        MainActivity.mainApplication = this;
    }
}
