/*
 * The state that the plugin library keeps for one plugin: its directory (the root of the paths it
 * may write, see FileUtils.isValidPath), whether the host has a lasso selection for it, and its
 * element cache. The cache holds Elements by UUID, so that JavaScript can refer to an element by
 * the "uuid" of its map, and keeps a running estimate of their memory
 * (MemoryCalculate.calculateTrailMemorySize) against TRAIL_CACHE_MAX_MEMORY_SIZE. Every cache
 * method is synchronized, since the host may answer on another thread.
 */
package com.gartelix.supernote.pluginlib.core;

import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.plugincommon.data.common.trail.Stroke;
import com.gartelix.supernote.pluginlib.utils.ConvertUtils;
import com.gartelix.supernote.pluginlib.utils.MemoryCalculate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PluginAppAPI {
    private static final String TAG = "PluginAppAPI";

    /**
     * The element cache's memory limit, 100 MB. Once the total reaches it, checkTrailCache is
     * false and createElement and getElements answer TRAIL_CACHE_OUT_MEMORY. An element whose
     * Stroke holds 26,214,400 ints of points (or four elements of 6,553,600 ints each) reaches it,
     * and so does updateTrailMapMemorySize(0, TRAIL_CACHE_MAX_MEMORY_SIZE) without allocating.
     */
    public static final long TRAIL_CACHE_MAX_MEMORY_SIZE = 100L * 1024 * 1024;

    private final String mPluginPath;
    private final Map<String, Element> mTrailMap = new HashMap<>();
    private long mTrailMapMemorySize = 0;
    private boolean mLassoTrail = false;

    public PluginAppAPI(String pluginPath) {
        mPluginPath = pluginPath;
    }

    /**
     * The plugin's own directory, an absolute path without a trailing separator.
     */
    public String getPluginPath() {
        return mPluginPath;
    }

    /**
     * Whether the host has lassoed elements; the lasso methods of CommAPIModule need it.
     */
    public boolean isLassoTrail() {
        return mLassoTrail;
    }

    /**
     * Called by the host when a lasso selection is made (true) or dropped (false).
     */
    public void setLassoTrail(boolean lassoTrail) {
        mLassoTrail = lassoTrail;
    }

    /**
     * Caches the element under its UUID and adds its size to the total. An element without a
     * UUID gets a random one first; an element cached under the same UUID is replaced and its size
     * taken off. A null element is ignored.
     */
    public synchronized void addTrail(Element trail) {
        if (trail == null) {
            return;
        }
        if (TextUtils.isEmpty(trail.getUUID())) {
            trail.setUUID(UUID.randomUUID().toString());
        }
        Element old = mTrailMap.put(trail.getUUID(), trail);
        if (old == trail) {
            // The same object again: its size is already counted.
            return;
        }
        if (old != null) {
            subtractMemory(MemoryCalculate.calculateTrailMemorySize(old));
        }
        mTrailMapMemorySize += MemoryCalculate.calculateTrailMemorySize(trail);
    }

    /**
     * The cached element, or null for an unknown or null UUID.
     */
    public synchronized Element getTrail(String uuid) {
        if (uuid == null) {
            return null;
        }
        return mTrailMap.get(uuid);
    }

    /**
     * Drops the element and takes its present size off the total; an unknown UUID does nothing.
     */
    public synchronized void removeTrail(String uuid) {
        if (uuid == null) {
            return;
        }
        Element trail = mTrailMap.remove(uuid);
        if (trail != null) {
            subtractMemory(MemoryCalculate.calculateTrailMemorySize(trail));
        }
    }

    /**
     * Drops every element; the total becomes 0.
     */
    public synchronized void clearTrailCache() {
        mTrailMap.clear();
        mTrailMapMemorySize = 0;
    }

    /**
     * True while the total is below TRAIL_CACHE_MAX_MEMORY_SIZE, that is while more elements may
     * be cached.
     */
    public synchronized boolean checkTrailCache() {
        return mTrailMapMemorySize < TRAIL_CACHE_MAX_MEMORY_SIZE;
    }

    /**
     * Moves the total by newSize - oldSize, after a cached element changed size. The total never
     * goes below 0.
     */
    public synchronized void updateTrailMapMemorySize(long oldSize, long newSize) {
        mTrailMapMemorySize += newSize - oldSize;
        if (mTrailMapMemorySize < 0) {
            mTrailMapMemorySize = 0;
        }
    }

    private void subtractMemory(long size) {
        mTrailMapMemorySize = Math.max(0, mTrailMapMemorySize - size);
    }

    /**
     * The element's map for JavaScript: "uuid" (String), "type", "pageNum", "layerNum" and
     * "trailNumInPage" (ints), and the sub-objects "stroke" ({"penType", "penColor", "penWidth"}),
     * "title" (ConvertUtils.title2Map), "textBox" (ConvertUtils.text2Map), "link"
     * (ConvertUtils.lassoLink2Map) and "geometry" (ConvertUtils.geometry2Map), each null when the
     * element has none. The point arrays are not copied; opElementPointData reads them by UUID.
     * A null element gives null.
     */
    public WritableMap trail2Map(Element trail) {
        if (trail == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putString("uuid", trail.getUUID());
        map.putInt("type", trail.getType());
        map.putInt("pageNum", trail.getPageNum());
        map.putInt("layerNum", trail.getLayerNum());
        map.putInt("trailNumInPage", trail.getTrailNumInPage());
        Stroke stroke = trail.getStroke();
        if (stroke == null) {
            map.putMap("stroke", null);
        } else {
            WritableMap strokeMap = Arguments.createMap();
            strokeMap.putInt("penType", stroke.getPenType());
            strokeMap.putInt("penColor", stroke.getPenColor());
            strokeMap.putInt("penWidth", stroke.getPenWidth());
            map.putMap("stroke", strokeMap);
        }
        map.putMap("title", ConvertUtils.title2Map(trail.getTitle()));
        map.putMap("textBox", ConvertUtils.text2Map(trail.getTextBox()));
        map.putMap("link", ConvertUtils.lassoLink2Map(trail.getLink()));
        map.putMap("geometry", ConvertUtils.geometry2Map(trail.getGeometry()));
        return map;
    }

    /**
     * The cached element that an element map from JavaScript names by its "uuid", or null when
     * the map is null, has no "uuid" or names no cached element.
     */
    public Element map2Trail(ReadableMap map) {
        if (map == null || !map.hasKey("uuid") || map.isNull("uuid")) {
            return null;
        }
        return getTrail(map.getString("uuid"));
    }

    /**
     * Reads a file written by FileUtils.saveTrailsAsTemp (a marshalled Parcel: a count, then that
     * many Elements written with writeParcelable), caches every element with addTrail, and returns
     * their maps (trail2Map) in file order. A null entry is skipped. Returns null when the path is
     * empty, the file is missing or it cannot be read or parsed.
     */
    @SuppressWarnings("deprecation")
    public WritableArray readElementArrayFromFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            Log.e(TAG, "readElementArrayFromFile no file: " + path);
            return null;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.e(TAG, "readElementArrayFromFile cannot read: " + path, e);
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            int count = parcel.readInt();
            WritableArray array = Arguments.createArray();
            // A count larger than the data (a file of another kind) stops at the data's end.
            for (int i = 0; i < count && parcel.dataAvail() > 0; i++) {
                Element trail = parcel.readParcelable(Element.class.getClassLoader());
                if (trail == null) {
                    continue;
                }
                addTrail(trail);
                array.pushMap(trail2Map(trail));
            }
            return array;
        } catch (RuntimeException e) {
            Log.e(TAG, "readElementArrayFromFile cannot parse: " + path, e);
            return null;
        } finally {
            parcel.recycle();
        }
    }
}
