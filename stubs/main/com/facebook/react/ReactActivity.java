// Stand-in for React Native's ReactActivity: gets the host's instance and says what it loads.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This renders no root view, unlike React Native's ReactActivity; it only prints the
        // component and the bundle.
        ReactApplicationContext context = getReactNativeHost().getReactApplicationContext();
        context.setCurrentActivity(this);
        System.out.println("component " + getMainComponentName());
        System.out.println("bundle " + getReactNativeHost().getBundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactApplicationContext().setCurrentActivity(this);
    }
}
