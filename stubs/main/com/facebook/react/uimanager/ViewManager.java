// Stand-in for React Native's ViewManager: makes the views JavaScript names.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** The UI manager's part: a new view with an id of its own. */
    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        // Unlike React Native, the id isn't the React tag.
        view.setId(View.generateViewId());
        return view;
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
