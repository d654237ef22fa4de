/*
 * React Native video view built on IjkVideoView that forwards player and host lifecycle callbacks
 * to JavaScript as VideoEvent events, each sent through RCTEventEmitter to this view's id with an
 * optional map. The constructor registers the prepared, completion and error listeners. onPrepared
 * then attaches info, buffering and seek listeners to the player and starts a progress loop, in
 * which run() reports the current position and reposts itself on mHandler. Completion, error and
 * host destroy remove that callback to end the loop.
 */
package com.velsarix.widget;

import android.os.Handler;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class RCTVideoView extends IjkVideoView
        implements LifecycleEventListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, Runnable {
    private static final String TAG = RCTVideoView.class.getSimpleName();
    /**
     * Created in the constructor with the constructing thread's Looper, so run() executes on that
     * thread.
     */
    private Handler mHandler;
    private ThemedReactContext reactContext;
    /**
     * Read only when the prepare event is built, so setTitle must come before preparation.
     */
    private String title;

    public RCTVideoView(ThemedReactContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        // The screen stays on until onHostDestroy clears this flag.
        setKeepScreenOn(true);
        mHandler = new Handler();
    }

    @Override
    public void onHostResume() {
        FLog.e(TAG, "onHostResume");
        dispatchEvent(VideoEvent.EVENT_RESUME.toString(), null);
    }

    @Override
    public void onHostPause() {
        FLog.e(TAG, "onHostPause");
        dispatchEvent(VideoEvent.EVENT_PAUSE.toString(), null);
    }

    @Override
    public void onHostDestroy() {
        FLog.e(TAG, "onHostDestroy");
        // Stops the progress loop so no position events are posted after the host is destroyed.
        mHandler.removeCallbacks(this);
        setKeepScreenOn(false);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                FLog.e(RCTVideoView.class, "开始缓冲");
                // Buffering start and end events carry no payload map.
                dispatchEvent(VideoEvent.EVENT_BUFFERSTART.toString(), null);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                FLog.e(RCTVideoView.class, "结束缓冲");
                dispatchEvent(VideoEvent.EVENT_BUFFERCOMPLETE.toString(), null);
                break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                FLog.e(RCTVideoView.class, "开始渲染视频第一帧画面");
                break;
        }

        return false;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        FLog.e(TAG, "onBufferingUpdate percent = " + percent);
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("buffer", percent);
        dispatchEvent(VideoEvent.EVENT_UPDATE.toString(), writableMap);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        FLog.e(TAG, "onCompletion");
        mHandler.removeCallbacks(this);
        // The view's duration is read at completion and sent with the final event.
        int duration = getDuration();
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("duration",duration);
        dispatchEvent(VideoEvent.EVENT_COMPLETION.toString(),writableMap);
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        FLog.e(TAG, "onError what = " + what + " extra = " + extra);
        mHandler.removeCallbacks(this);
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("what",what);
        writableMap.putInt("extra",extra);
        dispatchEvent(VideoEvent.EVENT_ERROR.toString(),writableMap);
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // The long duration is narrowed to int for the event map; values up to Integer.MAX_VALUE
        // survive the cast unchanged.
        long duration = iMediaPlayer.getDuration();
        FLog.e(TAG, "onPrepared duration = " + duration);
        iMediaPlayer.setOnInfoListener(this);
        iMediaPlayer.setOnBufferingUpdateListener(this);
        iMediaPlayer.setOnSeekCompleteListener(this);

        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("duration", (int) duration);
        writableMap.putString("title", title);
        writableMap.putInt("height", getVideoHeight());
        writableMap.putInt("width", getVideoWidth());
        dispatchEvent(VideoEvent.EVENT_PREPARE.toString(), writableMap);

        // Removing before posting keeps a single loop running if the player is prepared again.
        mHandler.removeCallbacks(this);
        mHandler.post(this);
    }

    @Override
    public void run() {
        int currentPosition = getCurrentPosition();
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("progress", currentPosition);
        dispatchEvent(VideoEvent.EVENT_PROGRESS.toString(), writableMap);
        // Reposting keeps the loop alive until removeCallbacks runs, so progress events arrive
        // about once every 1000 ms.
        mHandler.postDelayed(this, 1000);
    }

    private void dispatchEvent(String event, WritableMap writableMap) {
        // getId() is this view's React tag, so the event reaches the matching component in
        // JavaScript.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), event, writableMap);
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        dispatchEvent(VideoEvent.EVENT_SEEKCOMPLETE.toString(), null);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
