/*
 * Drives the RCTVideoView and MeVideoView managers registered by the React host, on a
 * ThemedReactContext built from the host's app context. The video is 400 KiB of random bytes, and
 * playback advances only when the test moves Robolectric's main looper clock forward. Events
 * catches what the views send to JS, and MeVideoView's host lifecycle shows up as toasts.
 */
package com.velsarix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.selrador.FileServer;
import com.selrador.MainActivity;
import com.selrador.TestApp;
import com.selrador.TestApp.Events;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private Events events;
    private ReactNativeHost host;
    private ThemedReactContext context;
    private String video;

    @Before
    public void setUp() throws Exception {
        events = new Events();
        TestApp.start();
        host = MainActivity.mainApplication.getReactNativeHost();
        ReactApplicationContext app = host.getReactApplicationContext();
        context = new ThemedReactContext(app, app.getCurrentActivity());
        File file = new File(Environment.getExternalStorageDirectory(), "video.mp4");
        Files.write(file.toPath(), FileServer.randomBytes(400 * 1024));
        video = file.getPath();
    }

    @After
    public void tearDown() {
        events.close();
    }

    /**
     * Creates a view as the React renderer would and sets the url, then the title. Idling the
     * looper afterwards lets prepare run and onPrepared be sent.
     */
    private RCTVideoView play(String url) {
        RCTVideoViewManager manager = (RCTVideoViewManager) host.getViewManagers().get("RCTVideoView");
        RCTVideoView view = manager.createView(context);
        manager.setUrl(view, url);
        manager.setTitle(view, "t");
        TestApp.idle();
        return view;
    }

    /**
     * This overload plays time forward by advancing the main looper's clock, which fires the
     * view's queued progress and completion work.
     */
    private static void play(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playsWithPrepareProgressAndCompletion() throws Exception {
        play(video);
        JSONObject prepared = events.await("onPrepared", 1);
        // The same duration must come back on onCompletion, and at least three onProgress events
        // must arrive within five seconds.
        assertEquals(3125, prepared.getInt("duration"));
        assertEquals("t", prepared.getString("title"));
        assertTrue(prepared.has("width") && prepared.has("height"));
        play(Duration.ofSeconds(5));
        assertTrue(events.all("onProgress").size() >= 3);
        assertEquals(1, events.all("onCompletion").size());
        assertEquals(3125, events.all("onCompletion").get(0).getInt("duration"));
    }

    @Test
    public void unreadableUrlGivesTheError() {
        play(new File(video).getParent() + "/missing.mp4");
        // -1004 is MediaPlayer's I/O error code, sent as extra, and no onPrepared may follow it.
        assertEquals(-1004, events.await("onError", 1).optInt("extra"));
        assertTrue(events.all("onPrepared").isEmpty());
    }

    @Test
    public void hostPauseResumeAndDestroy() {
        play(video);
        ReactApplicationContext app = host.getReactApplicationContext();
        app.onHostPause();
        app.onHostResume();
        assertEquals(1, events.all("onPause").size());
        assertEquals(1, events.all("onResume").size());
        // Once onHostDestroy has run, advancing the clock must bring no further onProgress.
        app.onHostDestroy();
        int progress = events.all("onProgress").size();
        play(Duration.ofSeconds(3));
        assertEquals(progress, events.all("onProgress").size());
    }

    @Test
    public void meVideoViewToastsTheHostsLife() {
        MeVideoViewManager manager = (MeVideoViewManager) host.getViewManagers().get("MeVideoView");
        manager.setUrl(manager.createView(context), video);
        ReactApplicationContext app = host.getReactApplicationContext();
        app.onHostResume();
        // Each host lifecycle call shows a toast naming its own callback.
        assertEquals("onHostResume", ShadowToast.getTextOfLatestToast());
        app.onHostPause();
        assertEquals("onHostPause", ShadowToast.getTextOfLatestToast());
        app.onHostDestroy();
        assertEquals("onHostDestroy", ShadowToast.getTextOfLatestToast());
    }
}
