/*
 * IjkVideoView subclass that registers itself for React host lifecycle events. It reacts to
 * resume, pause and destroy only by showing a short toast naming the event, and leaves playback
 * untouched.
 */
package com.velsarix.widget;

import android.widget.Toast;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

public class MeVideoView extends IjkVideoView implements LifecycleEventListener {
    private ThemedReactContext mContext;

    public MeVideoView(ThemedReactContext context) {
        super(context);
        mContext = context;
        context.addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        Toast.makeText(mContext, "onHostResume", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHostPause() {
        Toast.makeText(mContext, "onHostPause", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHostDestroy() {
        Toast.makeText(mContext, "onHostDestroy", Toast.LENGTH_SHORT).show();
    }
}
