/*
 * Exposes an app update check to JavaScript as the native module UpdateChecker. Both check methods
 * pass the URL and toast flag to UpdateChecker along with the current activity. They resolve the
 * promise with null once that call returns, and reject it with code "-1" and the exception message
 * when it throws UpdateCheckException. getVersionName resolves with the version name that AppUtils
 * reads for the current activity.
 */
package com.obvara;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.loveplusplus.update.AppUtils;
import com.loveplusplus.update.UpdateCheckException;
import com.loveplusplus.update.UpdateChecker;

/**
 * 原生和Js交互类
 */

public class UpdateCheckerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "UpdateCheckerModule";
    /**
     * Returned by getName(), so JavaScript reaches this module as NativeModules.UpdateChecker.
     */
    private static final String MODULE_NAME = "UpdateChecker";

    public UpdateCheckerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * 对话框更新
     */
    @ReactMethod
    public void checkForDialog(String checkUrl, boolean showToast, Promise promise) {
        try {
            // getCurrentActivity() can be null when no activity is in the foreground, and it is
            // passed through unchanged.
            UpdateChecker.checkForDialog(getCurrentActivity(), checkUrl, showToast);
            promise.resolve(null);
        } catch (UpdateCheckException e) {
            promise.reject("-1", e.getMessage());
        }
    }

    /**
     * 通知栏更新
     */
    @ReactMethod
    public void checkForNotification(String checkUrl, boolean showToast, Promise promise) {
        try {
            UpdateChecker.checkForNotification(getCurrentActivity(), checkUrl, showToast);
            promise.resolve(null);
        } catch (UpdateCheckException e) {
            promise.reject("-1", e.getMessage());
        }
    }

    /**
     * 获取版本号
     *
     * @param promise
     */
    @ReactMethod
    public void getVersionName(Promise promise) {
        promise.resolve(AppUtils.getVersionName(getCurrentActivity()));
    }

    /**
     * 获取js Module名称
     *
     * @return
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }


}
