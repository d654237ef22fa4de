/*
 * Exposes a video view to React Native: each url prop change loads and starts that path, and title
 * is passed straight to the view. Every VideoEvent is declared as a direct event, so the view can
 * emit it to the JS prop of the same name.
 */
package com.velsarix.widget;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes RCTVideoView for the JS side: url plays the video, title goes with its prepare event.
 */
public class RCTVideoViewManager extends SimpleViewManager<RCTVideoView> {

    @Override
    public String getName() {
        return "RCTVideoView";
    }

    @Override
    protected RCTVideoView createViewInstance(ThemedReactContext reactContext) {
        return new RCTVideoView(reactContext);
    }

    @ReactProp(name = "url")
    public void setUrl(RCTVideoView view, String url) {
        view.setVideoPath(url);
        view.start();
    }

    @ReactProp(name = "title")
    public void setTitle(RCTVideoView view, String title) {
        view.setTitle(title);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Builds one entry per VideoEvent, keyed and registered by its toString. For example,
        // "onPrepared" maps to {registrationName: "onPrepared"}, so renaming a string renames the
        // JS prop.
        Map<String, Object> events = new HashMap<>();
        for (VideoEvent event : VideoEvent.values()) {
            Map<String, Object> registration = new HashMap<>();
            registration.put("registrationName", event.toString());
            events.put(event.toString(), registration);
        }
        return events;
    }
}
