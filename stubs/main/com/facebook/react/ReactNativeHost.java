// Stand-in for React Native's ReactNativeHost: it does the host's part only. It builds one
// ReactApplicationContext over the application, creates its packages' native modules and view
// managers, initializes each module and keeps them by name.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    public static final String PACKAGED_BUNDLE = "assets://index.android.bundle";

    private final Application mApplication;
    private ReactApplicationContext mContext;
    private String mBundle;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSBundleFile() {
        return null;
    }

    public ReactApplicationContext getReactApplicationContext() {
        if (mContext == null) {
            String bundle = getJSBundleFile();
            // This only records the bundle path, and no JavaScript is loaded, unlike the real
            // host, which runs the bundle.
            mBundle = bundle == null ? PACKAGED_BUNDLE : bundle;
            mContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mContext)) {
                    module.initialize();
                    mModules.put(module.getName(), module);
                }
                for (ViewManager manager : reactPackage.createViewManagers(mContext)) {
                    mViewManagers.put(manager.getName(), manager);
                }
            }
        }
        return mContext;
    }

    /** The bundle the current instance loaded. */
    public String getBundle() {
        getReactApplicationContext();
        return mBundle;
    }

    public Map<String, NativeModule> getNativeModules() {
        getReactApplicationContext();
        return mModules;
    }

    public Map<String, ViewManager> getViewManagers() {
        getReactApplicationContext();
        return mViewManagers;
    }

    public void clear() {
        for (NativeModule module : mModules.values()) {
            module.onCatalystInstanceDestroy();
        }
        mContext = null;
        mBundle = null;
        mModules.clear();
        mViewManagers.clear();
    }
}
