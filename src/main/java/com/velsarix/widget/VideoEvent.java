/*
 * Lists the player events sent to JavaScript, each with the string that RCTVideoViewManager uses
 * both as the event key and as the JS prop name, while name() still gives the constant.
 */
package com.velsarix.widget;

/**
 * The events a video view sends; toString() is the name the JS side listens to.
 */
public enum VideoEvent {
    EVENT_PREPARE("onPrepared"),
    EVENT_PROGRESS("onProgress"),
    EVENT_UPDATE("onBufferUpdate"),
    EVENT_COMPLETION("onCompletion"),
    EVENT_ERROR("onError"),
    EVENT_BUFFERSTART("onBufferStart"),
    EVENT_BUFFERCOMPLETE("onBufferComplete"),
    EVENT_SEEKCOMPLETE("onSeekComplete"),
    EVENT_RESUME("onResume"),
    EVENT_PAUSE("onPause");

    private final String name;

    VideoEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
