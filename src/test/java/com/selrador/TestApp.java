/*
 * A test helper that starts the app through AndroidHost, reaches its native modules by name and
 * drives Robolectric's main looper. launch brings up MainActivity; start also closes the static
 * splash, so module tests begin with a settled app. waitFor repeats idle until a condition holds,
 * which lets work done on background threads post its results to the main thread. Answer stands in
 * for a JS promise or callback, and Events reads the JS-bound events the app prints to standard
 * output while it is open.
 */
package com.selrador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import com.facebook.react.AndroidHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the app as its host does and reaches its modules as the JavaScript side does. */
public final class TestApp {

    private TestApp() {
    }

    /** Prepares the device as the host does, then launches MainActivity. */
    public static MainActivity launch() {
        try {
            return (MainActivity) AndroidHost.launch(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            // Checked exceptions from launching become assertion failures, so tests need not
            // declare them.
            throw new AssertionError(e);
        }
    }

    /** Launches MainActivity, then closes the (static) splash as the JS side does once started. */
    public static MainActivity start() {
        MainActivity activity = launch();
        // The explicit type argument picks the module class for the unchecked cast in module.
        TestApp.<com.reactnativecomponent.splashscreen.RCTSplashScreenModule>module("SplashScreen").close(new JavaOnlyMap());
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        // The caller's target type decides the cast, so asking for the wrong type fails with
        // ClassCastException where the result is assigned.
        return (T) MainActivity.mainApplication.getReactNativeHost().getNativeModules().get(name);
    }

    /** Runs what is posted to the main thread, and hands started services their intents. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Intents for started services are handed over here, and the second idle runs whatever
        // those services post back.
        AndroidHost.deliverStartedServices(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) {
        // Each round idles before testing, so a condition that already holds returns after one
        // idle; otherwise it sleeps 10 ms and tries again until ten seconds have passed.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** A promise or callback that keeps what it was given. */
    public static class Answer implements Promise, Callback {
        /**
         * Thread-safe list and volatile field, because modules may answer from background threads
         * while the test thread reads.
         */
        public final List<Object> values = new CopyOnWriteArrayList<>();
        public volatile String rejected;

        @Override
        public void resolve(Object value) {
            values.add(value);
        }

        @Override
        public void reject(String code, String message) {
            // Code and message are joined with a space, so a rejection with code -1 reads as -1, a
            // space, then the message.
            rejected = code + " " + message;
        }

        @Override
        public void invoke(Object... args) {
            // A single argument is kept as itself; no arguments or several are kept as the whole
            // array.
            values.add(args.length == 1 ? args[0] : args);
        }

        public boolean answered() {
            return !values.isEmpty() || rejected != null;
        }

        public Object value() {
            // The latest answer; fails with IndexOutOfBoundsException when nothing has been
            // resolved yet.
            return values.get(values.size() - 1);
        }
    }

    /** Keeps what the app sends to JavaScript ("event NAME JSON", "viewEvent ID NAME JSON") while open. */
    public static class Events implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so this keeps the current stream
         * before System.out is replaced.
         */
        private final PrintStream stdout = System.out;
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        public Events() {
            System.setOut(new PrintStream(printed, true));
        }

        /** The JSON of each event (or view event) of that name so far, in order; {} for none. */
        public List<JSONObject> all(String name) {
            List<JSONObject> events = new ArrayList<>();
            // MULTILINE lets ^ and $ match each printed line, and the name is quoted so that dots
            // or brackets in it are taken literally.
            Matcher line = Pattern.compile("^(?:event|viewEvent \\d+) " + Pattern.quote(name) + " (.*)$", Pattern.MULTILINE)
                    .matcher(printed.toString());
            while (line.find()) {
                try {
                    // A payload printed as null becomes an empty object.
                    events.add(line.group(1).equals("null") ? new JSONObject() : new JSONObject(line.group(1)));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            return events;
        }

        /** Waits for the count-th event of that name and returns it. */
        public JSONObject await(String name, int count) {
            // count starts at 1: await(name, 2) waits for two events and returns the second, and
            // all re-reads the whole output on every poll.
            waitFor(() -> all(name).size() >= count);
            return all(name).get(count - 1);
        }

        @Override
        public void close() {
            System.setOut(stdout);
        }
    }
}
