/*
 * Lists the native modules and view managers the app exposes to React Native. The host creates
 * them along with its React context and passes that context to each module. A module added to the
 * first list becomes reachable from JS under the name it reports.
 */
package com.selrador;

import com.dradenor.rndownloadermp.RNDownloader;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obvara.UpdateCheckerModule;
import com.soldeTec.UnZipManager;
import com.sydario.RNReactNativeFileShareModule;
import com.talvotia.UnZipModule;
import com.velsarix.widget.MeVideoViewManager;
import com.velsarix.widget.RCTVideoViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules and views.
 */
public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each module receives the React context so it can reach both the app and the JS side.
        return Arrays.<NativeModule>asList(
                new UpdateCheckerModule(reactContext),
                new UnZipManager(reactContext),
                new UnZipModule(reactContext),
                new RNDownloader(reactContext),
                new RNReactNativeFileShareModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new RCTVideoViewManager(),
                new MeVideoViewManager());
    }
}
