/*
 * The README's start. It launches MainActivity under Robolectric, as the app starts, and takes the
 * JavaScript side's part: it reads the calls from the file named by -Dcalls, one a line as
 * "<module name>.<method> <JSON array of arguments>", calls the module that MainApplication's
 * packages created, and prints each answer as one line of JSON and the broadcasts that the call
 * sent. A line "wait <ms>" advances the main looper's clock. Blank lines and lines starting with #
 * are skipped. Before the calls it hands in the note-app stand-in, as the note app that loads the
 * plugin would. In a line, $FILES stands for the app's files directory (the plugin's own
 * directory) and $UUID for the last "uuid" that an answer carried. A line
 * "NoteApp.<method> <JSON array of arguments>" calls that public member of the note-app stand-in
 * (numbers narrowed to int where it takes int) and prints what it returns, as the note app's user
 * or the note app itself would set or show it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.note.NoteAppHost;
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;
import com.sytavel.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern UUID = Pattern.compile("\"uuid\":\"([^\"]+)\"");
    private static String lastUuid = "";
    private int broadcastsSeen;
    private NoteAppHost host;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext context = activity.getReactActivityDelegate().getCurrentReactContext();
        System.out.println("started " + activity.getReactActivityDelegate().getMainComponentName()
                + "; uptime " + SystemClock.uptimeMillis() + " ms");
        host = new NoteAppHost(activity);
        HostCommonAPI.setInstance(host);
        String files = activity.getFilesDir().getAbsolutePath();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            line = line.replace("$FILES", files).replace("$UUID", lastUuid);
            if (line.startsWith("wait ")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(line.substring(5).trim())));
            } else {
                call(context, line);
                shadowOf(Looper.getMainLooper()).idle();
            }
            printBroadcasts(activity);
        }
    }

    private void call(ReactApplicationContext context, String line) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        JSONArray json = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
        String moduleName = target.substring(0, target.indexOf('.'));
        Object module = moduleName.equals("NoteApp") ? host : context.getNativeModule(moduleName);
        String name = target.substring(target.indexOf('.') + 1);
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean withPromise = module instanceof NativeModule && types.length > 0
                    && types[types.length - 1] == Promise.class;
            if (!method.getName().equals(name) || types.length != json.length() + (withPromise ? 1 : 0)) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < json.length(); i++) {
                args[i] = toBridge(json.get(i));
                if (types[i] == int.class && args[i] instanceof Double) {
                    args[i] = ((Double) args[i]).intValue();
                }
            }
            if (withPromise) {
                args[types.length - 1] = new PrintingPromise();
            }
            Object answer = method.invoke(module, args);
            if (method.getReturnType() != void.class) {
                new PrintingPromise().resolve(answer);
            }
            return;
        }
        throw new NoSuchMethodException(line);
    }

    /** Numbers go as double, objects and arrays as the bridge's maps and arrays. */
    static Object toBridge(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            WritableMap map = Arguments.createMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = toBridge(object.get(key));
                if (item == null) map.putNull(key);
                else if (item instanceof Double) map.putDouble(key, (Double) item);
                else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
                else if (item instanceof String) map.putString(key, (String) item);
                else if (item instanceof WritableMap) map.putMap(key, (WritableMap) item);
                else map.putArray(key, (WritableArray) item);
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            WritableArray array = Arguments.createArray();
            for (int i = 0; i < source.length(); i++) {
                Object item = toBridge(source.get(i));
                if (item == null) array.pushNull();
                else if (item instanceof Double) array.pushDouble((Double) item);
                else if (item instanceof Boolean) array.pushBoolean((Boolean) item);
                else if (item instanceof String) array.pushString((String) item);
                else if (item instanceof WritableMap) array.pushMap((WritableMap) item);
                else array.pushArray((WritableArray) item);
            }
            return array;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    private void printBroadcasts(MainActivity activity) {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        for (Intent intent : sent.subList(broadcastsSeen, sent.size())) {
            JSONObject extras = new JSONObject();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    try {
                        extras.put(key, JSONObject.wrap(intent.getExtras().get(key)));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            System.out.println("  broadcast " + intent.getAction() + " to " + intent.getPackage() + " " + extras);
        }
        broadcastsSeen = sent.size();
    }

    /** The bridge's maps and arrays as Java's, and every map's keys as strings, for JSON. */
    private static Object plain(Object value) {
        if (value instanceof com.facebook.react.bridge.ReadableMap) {
            return ((com.facebook.react.bridge.ReadableMap) value).toHashMap();
        }
        if (value instanceof com.facebook.react.bridge.ReadableArray) {
            return ((com.facebook.react.bridge.ReadableArray) value).toArrayList();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    /** JavaScript's promise: prints the answer as one line of JSON. */
    private static class PrintingPromise implements Promise {
        public void resolve(Object value) {
            String json = String.valueOf(JSONObject.wrap(plain(value)));
            System.out.println("  " + json);
            for (Matcher matcher = UUID.matcher(json); matcher.find(); ) {
                lastUuid = matcher.group(1);
            }
        }

        public void reject(String message) {
            System.out.println("  " + new JSONObject(java.util.Collections.singletonMap("rejected", message)));
        }

        public void reject(Throwable throwable) {
            reject(String.valueOf(throwable));
        }
    }
}
