package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.pluginlib.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Steps that the Note* tests share: strokes on the open page, the lasso, rects and images. */
abstract class NoteHostBase extends HostTestBase {

    /** Adds a stroke through the points to the open page (page 0), as a plugin would. */
    protected void stroke(double... xy) {
        String uuid = (String) asMap(result(call(p -> api.createElement(0, p)))).get("uuid");
        assertEquals(true, call(p -> api.opElementPointData(uuid, 2, 1, null, null, points(xy), p)));
        assertEquals(true, result(call(p -> api.insertPageElements(array(map("uuid", uuid)), 0, null, p))));
    }

    /** Lassoes what lies inside the rect; something must be selected. */
    protected void lasso(int left, int top, int right, int bottom) {
        assertEquals(true, result(call(p -> api.lassoElements(rect(left, top, right, bottom), p))));
    }

    protected static WritableMap rect(int left, int top, int right, int bottom) {
        return map("left", left, "top", top, "right", right, "bottom", bottom);
    }

    /** A rect as it comes back to JavaScript. */
    protected static Map<String, Object> rectJ(int left, int top, int right, int bottom) {
        return javaMap("left", left, "top", top, "right", right, "bottom", bottom);
    }

    protected static Map<String, Object> javaMap(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Every answer the call gave, also none (a call the host keeps pending). */
    protected static List<Object> answers(Consumer<Promise> method) {
        List<Object> answers = new ArrayList<>();
        method.accept(new Promise() {
            public void resolve(Object value) {
                answers.add(value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value);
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

    protected String out(String name) {
        return pluginDir() + "/" + name;
    }

    /** The file is a PNG image of the size. */
    protected static void assertPng(String path, int width, int height) {
        assertTrue(path, new File(path).isFile());
        assertEquals("PNG", FileUtils.getImageFormat(path));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }
}
