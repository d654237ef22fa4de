/*
 * Launches MainActivity under Robolectric through TestApp and checks what it does at start: the
 * splash, the permission request, and the choice between the packaged JS bundle and one stored in
 * the app's files folder. Bundle files are written before a launch, or after the host is cleared,
 * so that the next getBundle sees them. The splash dialog is static, so every test ends by closing
 * it and idling the main looper; otherwise the next test would find it still showing.
 */
package com.selrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.reactnativecomponent.splashscreen.RCTSplashScreenModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static File storedBundle(byte[] content) throws IOException {
        // The name joins the version name 1.0 with the bundle name, and this is the file the host
        // checks for.
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.0_index.android.bundle");
        try (FileOutputStream out = new FileOutputStream(bundle)) {
            out.write(content);
        }
        return bundle;
    }

    private static ReactNativeHost host() {
        return MainActivity.mainApplication.getReactNativeHost();
    }

    /** The splash dialog is static: each test closes it, as the JS side does once it has started. */
    @After
    public void closeSplash() {
        ((RCTSplashScreenModule) host().getNativeModules().get("SplashScreen")).close(new JavaOnlyMap());
        // The looper is run here so the close takes effect before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSplashAsksPermissionsAndLoadsPackagedBundle() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The host prints the component and the bundle it chose to standard output, which is
        // captured here.
        System.setOut(new PrintStream(printed, true));
        MainActivity activity;
        try {
            activity = TestApp.launch();
        } finally {
            // Restored in finally so that a failed launch does not leave System.out captured for
            // later tests.
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("component yundown\nbundle " + ReactNativeHost.PACKAGED_BUNDLE));
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // Closed here as the JS side would, to check that closing hides the dialog; the @After
        // method repeats the close.
        closeSplash();
        assertFalse(splash.isShowing());
    }

    @Test
    public void downloadedBundleIsLoadedAndAnEmptyOneDeleted() throws IOException {
        File bundle = storedBundle("bundle".getBytes());
        TestApp.launch();
        assertEquals(bundle.getAbsolutePath(), host().getBundle());

        // clear makes the host choose its bundle again; the empty file overwrites the same path,
        // so getBundle falls back to the packaged bundle and deletes the file.
        host().clear();
        storedBundle(new byte[0]);
        assertEquals(ReactNativeHost.PACKAGED_BUNDLE, host().getBundle());
        assertFalse(bundle.exists());
    }

    @Test
    public void updateFinishedRecreatesWithTheNewBundle() throws IOException {
        MainActivity activity = TestApp.launch();
        assertEquals(ReactNativeHost.PACKAGED_BUNDLE, host().getBundle());
        File bundle = storedBundle("new bundle".getBytes());

        activity.updateFinished();
        // updateFinished posts the recreation, which runs when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // A new activity instance is now the main one, and it loads the bundle stored after the
        // first launch.
        assertNotSame(activity, MainActivity.getMainActivity());
        assertEquals(bundle.getAbsolutePath(), host().getBundle());
    }

    @Test
    public void touchEventsPassOnlyDownMoveUpAndScroll() {
        MainActivity activity = TestApp.launch();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_SCROLL}) {
            // Down, move, up and scroll all return false here; cancel alone returns true.
            assertFalse(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0)));
        }
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0)));
    }

    @Test
    public void newIntentIsKeptAndRefusedPermissionIsToldOfInAToast() {
        MainActivity activity = TestApp.launch();
        Intent intent = new Intent("newest");
        activity.onNewIntent(intent);
        // The new intent replaces the one the activity was started with.
        assertSame(intent, activity.getIntent());

        // Request code 1 with a denied read permission is enough to show a toast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
