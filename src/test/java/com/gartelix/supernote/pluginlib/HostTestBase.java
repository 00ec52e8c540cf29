package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.note.NoteAppHost;
import com.gartelix.supernote.plugincommon.error.PluginAPIError;
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;
import com.gartelix.supernote.pluginlib.utils.FileUtils;

import org.junit.Before;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app started as AppTestBase does, with the note-app stand-in handed in as the note app would,
 * and a note of two pages made and opened at its first page; and the steps that the host-backed
 * job tests repeat, each through api as a plugin takes them.
 */
public abstract class HostTestBase extends AppTestBase {
    protected NoteAppHost host;
    protected String notePath;

    @Before
    public void handInHost() {
        host = new NoteAppHost(activity);
        HostCommonAPI.setInstance(host);
        notePath = pluginDir() + "/a.note";
        result(call(p -> api.createNote(map("notePath", notePath, "pageCount", 2), p)));
        result(call(p -> api.openFile(notePath, 0, p)));
    }


    /** A stroke made as a plugin makes one: createElement(0), its points added (type 2, op 1). */
    protected String stroke(double... xy) {
        String uuid = uuid(result(call(p -> api.createElement(0, p))));
        assertEquals(true, call(p -> api.opElementPointData(uuid, 2, 1, null, null, points(xy), p)));
        return uuid;
    }

    /** The stroke points of the cached element (a uuid or an element map), read with ops 0 and 2. */
    protected int[] pointsOf(Object element) {
        String uuid = element instanceof String ? (String) element : uuid(element);
        int n = ((Number) call(p -> api.opElementPointData(uuid, 2, 0, null, null, null, p))).intValue();
        int[] xy = new int[n * 2];
        if (n > 0) {
            List<Object> read = asList(call(p -> api.opElementPointData(uuid, 2, 2, array(0, n - 1), null, null, p)));
            for (int i = 0; i < n; i++) {
                xy[i * 2] = num(asMap(read.get(i)).get("x"));
                xy[i * 2 + 1] = num(asMap(read.get(i)).get("y"));
            }
        }
        return xy;
    }

    /** Element maps that name cached elements by uuid. */
    protected static WritableArray refs(String... uuids) {
        WritableArray array = array();
        for (String uuid : uuids) {
            array.pushMap(map("uuid", uuid));
        }
        return array;
    }

    /** The element maps of a page of the note. */
    protected List<Object> elements(String path, int page) {
        return asList(result(call(p -> api.getElements(page, path, p))));
    }

    protected int count(String path, int page) {
        return num(result(call(p -> api.getElementCounts(path, page, p))));
    }

    /** Inserts strokes with the points (one xy array each) into the current page's shown layer. */
    protected void insertOnPage(double[]... strokes) {
        String[] uuids = new String[strokes.length];
        for (int i = 0; i < strokes.length; i++) {
            uuids[i] = stroke(strokes[i]);
        }
        assertEquals(true, result(call(p -> api.insertPageElements(refs(uuids), 0, null, p))));
    }

    protected String file(String name) {
        return pluginDir() + "/" + name;
    }

    protected static WritableMap rect(int left, int top, int right, int bottom) {
        return map("left", left, "top", top, "right", right, "bottom", bottom);
    }

    protected static String uuid(Object elementMap) {
        return (String) asMap(elementMap).get("uuid");
    }

    protected static int num(Object value) {
        return ((Number) value).intValue();
    }

    protected static void assertError(PluginAPIError error, Object response) {
        assertEquals(response.toString(), error.getCode(), errorCode(response));
    }

    protected static void assertPng(String path) {
        assertEquals("PNG", FileUtils.getImageFormat(path));
    }

    /** The file is a PNG image of the size. */
    protected static void assertPng(String path, int width, int height) {
        assertPng(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    /** Lassoes what lies inside the rect; something must be selected. */
    protected void lasso(int left, int top, int right, int bottom) {
        assertEquals(true, result(call(p -> api.lassoElements(rect(left, top, right, bottom), p))));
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

    /** Adds a stroke through the points to the open page (page 0), as a plugin would. */
    protected void strokeOnPage(double... xy) {
        insertOnPage(xy);
    }
}
