package com.gartelix.supernote.pluginlib;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;
import com.gartelix.supernote.pluginlib.modules.CommAPIModule;
import com.sytavel.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Starts the app as MainActivity does and takes the JavaScript side's part: "NativePluginAPI" is
 * the module that MainApplication's packages created; call() answers what its promise resolved.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected CommAPIModule api;

    @Before
    public void startApp() {
        HostCommonAPI.setInstance(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        api = (CommAPIModule) activity.getReactActivityDelegate().getCurrentReactContext().getNativeModule("NativePluginAPI");
    }

    @After
    public void dropHost() {
        HostCommonAPI.setInstance(null);
    }

    /** The plugin's own directory, where isValidPath lets it write. */
    protected String pluginDir() {
        return activity.getFilesDir().getAbsolutePath();
    }

    /** What the call resolved, as plain Java (maps and lists); a rejection fails the test. */
    protected Object call(Consumer<Promise> method) {
        List<Object> answers = answers(method);
        if (answers.size() != 1) {
            throw new AssertionError("resolved " + answers.size() + " times");
        }
        return answers.get(0);
    }

    /** Every answer the call gave, also none (a call the host keeps pending). */
    protected static List<Object> answers(Consumer<Promise> method) {
        List<Object> answers = new ArrayList<>();
        method.accept(new Promise() {
            public void resolve(Object value) {
                answers.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
                        : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
            }

            public void reject(String message) {
                throw new AssertionError("rejected: " + message);
            }

            public void reject(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        return answers;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> asList(Object value) {
        return (List<Object>) value;
    }

    /** The error code of a response map, or 0 when it succeeded. */
    protected static int errorCode(Object response) {
        Map<String, Object> map = asMap(response);
        if (Boolean.TRUE.equals(map.get("success"))) {
            return 0;
        }
        return ((Number) asMap(map.get("error")).get("code")).intValue();
    }

    /** The "result" of a response map that must have succeeded. */
    protected static Object result(Object response) {
        Map<String, Object> map = asMap(response);
        if (!Boolean.TRUE.equals(map.get("success"))) {
            throw new AssertionError("failed: " + map);
        }
        return map.get("result");
    }

    /** A bridge map from key, value pairs: numbers go as double, as from JavaScript. */
    protected static WritableMap map(Object... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value == null) map.putNull(key);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof ReadableMap) map.putMap(key, (ReadableMap) value);
            else map.putArray(key, (ReadableArray) value);
        }
        return map;
    }

    /** A bridge array: numbers go as double, as from JavaScript. */
    protected static WritableArray array(Object... values) {
        WritableArray array = Arguments.createArray();
        for (Object value : values) {
            if (value == null) array.pushNull();
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof String) array.pushString((String) value);
            else if (value instanceof ReadableMap) array.pushMap((ReadableMap) value);
            else array.pushArray((ReadableArray) value);
        }
        return array;
    }

    /** {x, y} point maps from x, y pairs. */
    protected static WritableArray points(double... xy) {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < xy.length; i += 2) {
            array.pushMap(map("x", xy[i], "y", xy[i + 1]));
        }
        return array;
    }
}
