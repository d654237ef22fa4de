// Stand-in for the JavaScript side and the Android host: Robolectric launches the app's launcher
// activity, then each line of standard input is one call, `Module.method [JSON args]`, made on the
// main thread. JSON args fill the parameters that are not a Callback or Promise, in order; each
// Callback prints `callback N JSON` (N its place among the parameters), a Promise `resolve JSON`
// or `reject CODE MESSAGE`. `wait MS` lets async work and posted results come through, and
// `host resume|pause|destroy` calls the lifecycle listeners, `view NAME {props}` makes a view
// through its manager and applies the props, `cloud FOLDER` starts the cloud-disk stand-in over
// the folder's files. AndroidHost does the host's part.
package com.facebook.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import clouddisk.CloudService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JsConsole {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(JsConsole.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.launch(app);
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        settle(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                if (parts[0].equals("wait")) {
                    for (long waited = 0; waited < Long.parseLong(rest); waited += 10) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                        AndroidHost.deliverStartedServices(app);
                    }
                } else if (parts[0].equals("cloud")) {
                    startCloud(rest);
                } else if (parts[0].equals("view")) {
                    createView(host, rest);
                } else if (parts[0].equals("host")) {
                    hostEvent(host, rest);
                } else {
                    call(host, parts[0], rest.isEmpty() ? new JSONArray() : new JSONArray(rest));
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            settle(app);
        }
    }

    /** Starts the cloud-disk stand-in with two CDN hosts, the files of the folder on the first. */
    private static void startCloud(String folder) throws Exception {
        CloudService cloud = new CloudService(2);
        File[] files = new File(folder).listFiles(File::isFile);
        System.out.println("cloud main " + cloud.mainHostWithScheme() + " page " + cloud.pageHost() + " cdn " + String.join(" ", cloud.cdnHosts()));
        for (File file : files == null ? new File[0] : files) {
            cloud.put(file.getName(), file.getName(), Files.readAllBytes(file.toPath()), cloud.cdnHosts().get(0));
            System.out.println("cloud link " + cloud.link("u1", file.getName()));
        }
    }

    /** The UI manager's part: makes the view through its manager and applies each prop. */
    private static void createView(ReactNativeHost host, String rest) throws Exception {
        String[] nameProps = rest.split("\\s+", 2);
        ViewManager manager = host.getViewManagers().get(nameProps[0]);
        if (manager == null) {
            System.out.println("error unknown view " + nameProps[0]);
            return;
        }
        ReactApplicationContext context = host.getReactApplicationContext();
        View view = manager.createView(new ThemedReactContext(context, context.getCurrentActivity()));
        JSONObject props = new JSONObject(nameProps.length > 1 ? nameProps[1] : "{}");
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Method setter = null;
            for (Method method : manager.getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(key)) setter = method;
            }
            Object value = setter == null ? null : convert(setter.getParameterTypes()[1], props.get(key));
            if (value == null) {
                System.out.println("error prop " + key);
                continue;
            }
            setter.invoke(manager, view, value);
        }
        System.out.println("view " + nameProps[0] + " " + view.getId());
    }

    private void hostEvent(ReactNativeHost host, String event) {
        switch (event) {
            case "resume": host.getReactApplicationContext().onHostResume(); break;
            case "pause": host.getReactApplicationContext().onHostPause(); break;
            case "destroy": host.getReactApplicationContext().onHostDestroy(); break;
            default: System.out.println("error unknown host event " + event);
        }
    }

    private void call(ReactNativeHost host, String target, JSONArray json) throws Exception {
        int dot = target.indexOf('.');
        NativeModule module = dot < 0 ? null : host.getNativeModules().get(target.substring(0, dot));
        if (module == null) {
            System.out.println("error unknown module " + target);
            return;
        }
        String name = target.substring(dot + 1);
        boolean found = false;
        // Each method with this name is tried in turn until one's parameters fit the JSON, whereas
        // React Native refuses to register two methods of one module under the same name.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            found = true;
            Object[] args = arguments(method.getParameterTypes(), json);
            if (args == null) continue;
            try {
                method.invoke(module, args);
            } catch (InvocationTargetException e) {
                System.out.println("error " + e.getCause());
            }
            return;
        }
        // A JSON array that fits no overload only prints this line, where React Native throws when
        // a call's argument count does not match the method.
        System.out.println(found ? "error arguments " + json : "error unknown method " + target);
    }

    /** The call's arguments, or null when the JSON values don't fit the parameters. */
    private static Object[] arguments(Class<?>[] types, JSONArray json) {
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            final int place = i;
            if (types[i] == Callback.class) {
                // This callback prints on every invocation, where a React Native callback takes a
                // single invocation and throws on a second.
                args[i] = (Callback) values -> System.out.println("callback " + place + " " + JavaOnlyMap.toJson(values));
                continue;
            }
            if (types[i] == Promise.class) {
                args[i] = new Promise() {
                    @Override
                    public void resolve(Object value) {
                        System.out.println("resolve " + JavaOnlyMap.toJson(value));
                    }

                    @Override
                    public void reject(String code, String message) {
                        System.out.println("reject " + code + " " + message);
                    }
                };
                continue;
            }
            if (next >= json.length()) return null;
            Object value = json.opt(next++);
            args[i] = convert(types[i], value == JSONObject.NULL ? null : value);
            if (args[i] == null && (types[i].isPrimitive() || value != JSONObject.NULL)) return null;
        }
        return next == json.length() ? args : null;
    }

    /**
     * Only String, int, double, boolean, ReadableMap and ReadableArray parameters are filled here;
     * any other type, such as float or Dynamic, which React Native also fills, gets null, so the
     * call or prop ends in an error line.
     */
    private static Object convert(Class<?> type, Object value) {
        if (type == String.class && value instanceof String) return value;
        if ((type == int.class || type == Integer.class) && value instanceof Number) return ((Number) value).intValue();
        if ((type == double.class || type == Double.class) && value instanceof Number) return ((Number) value).doubleValue();
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) return value;
        if (type == ReadableMap.class && value instanceof JSONObject) return new JavaOnlyMap((JSONObject) value);
        if (type == ReadableArray.class && value instanceof JSONArray) return new JavaOnlyArray((JSONArray) value);
        return null;
    }

    private void settle(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        AndroidHost.deliverStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
