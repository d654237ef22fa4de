/*
 * Drives the update-check module against a loopback HTTP server whose /update.json body is
 * whatever the test last put in json, so each test chooses the version the module sees. setUp
 * starts the server on a free port before it launches the app, and url() reads that port back.
 * update(versionCode) builds the answer: 2 is taken as newer than the installed build, and 1 as
 * the same. Dialogs, notifications and toasts are awaited through TestApp.waitFor, because the
 * check answers on another thread.
 */
package com.obvara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.selrador.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerModuleTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String json;
    private UpdateCheckerModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 keeps the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.json", exchange -> {
            // Read on every request, so the value a test sets after setUp is the one that gets
            // served.
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TestApp.start();
        module = TestApp.module("UpdateChecker");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
    }

    private static String update(int versionCode) {
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"url\":\"http://127.0.0.1/yundown.apk\",\"updateMessage\":\"修复下载\"}";
    }

    @Test
    public void newerVersionShowsTheDialogWithItsMessage() {
        json = update(2);
        TestApp.Answer promise = new TestApp.Answer();
        module.checkForDialog(url(), true, promise);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复下载", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The whole check is expected to resolve the promise exactly once.
        assertEquals(1, promise.values.size());
    }

    @Test
    public void newerVersionPostsTheNotification() {
        json = update(2);
        TestApp.Answer promise = new TestApp.Answer();
        module.checkForNotification(url(), false, promise);
        // This is checked before waiting, so the promise must already be resolved when
        // checkForNotification returns; the notification itself is posted later.
        assertEquals(1, promise.values.size());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitFor(() -> shadowOf(manager).size() == 1);
        assertEquals("修复下载", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void sameVersionToastsAndBadUrlRejects() {
        json = update(1);
        module.checkForDialog(url(), true, new TestApp.Answer());
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        // A version that is not newer gives the toast and no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        TestApp.Answer promise = new TestApp.Answer();
        module.checkForNotification("not a url", true, promise);
        assertNotNull(promise.rejected);
        // A string that is not a URL is rejected at once, with code -1 ahead of the message.
        assertTrue(promise.rejected.startsWith("-1 "));
    }

    @Test
    public void versionNameIsTheManifests() {
        TestApp.Answer promise = new TestApp.Answer();
        module.getVersionName(promise);
        // This is the manifest's version name, the same 1.0 that begins the bundle file name in
        // MainActivityTest.
        assertEquals("1.0", promise.value());
    }
}
