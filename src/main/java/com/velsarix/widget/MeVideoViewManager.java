/*
 * Registers a React Native view type under the name the JS side uses. Each time its url prop is
 * set, the view loads that path and is started straight away.
 */
package com.velsarix.widget;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Makes MeVideoView for the JS side: url plays the video.
 */
public class MeVideoViewManager extends SimpleViewManager<MeVideoView> {

    @Override
    public String getName() {
        return "MeVideoView";
    }

    @Override
    protected MeVideoView createViewInstance(ThemedReactContext reactContext) {
        return new MeVideoView(reactContext);
    }

    @ReactProp(name = "url")
    public void setUrl(MeVideoView view, String url) {
        view.setVideoPath(url);
        view.start();
    }
}
