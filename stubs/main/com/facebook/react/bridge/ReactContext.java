// Stand-in for React Native's ReactContext: the JS modules it hands out print what the native side
// sends to JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArrayList<LifecycleEventListener> mListeners = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mListeners.add(listener);
    }

    public void onHostResume() {
        for (LifecycleEventListener listener : mListeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mListeners) listener.onHostPause();
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mListeners) listener.onHostDestroy();
    }

    /**
     * Unlike React Native, which proxies any registered module into JavaScript, this stub serves
     * only the two emitter interfaces, printing their calls to standard output, and throws for
     * others.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        Object module;
        if (moduleInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            module = (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) ->
                    System.out.println("event " + eventName + " " + JavaOnlyMap.toJson(data));
        } else if (moduleInterface == RCTEventEmitter.class) {
            module = (RCTEventEmitter) (targetTag, eventName, event) ->
                    System.out.println("viewEvent " + targetTag + " " + eventName + " " + JavaOnlyMap.toJson(event));
        } else {
            throw new IllegalArgumentException("no JS module " + moduleInterface.getName());
        }
        return moduleInterface.cast(module);
    }
}
