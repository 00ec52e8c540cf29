/*
 * Converts between the plugin library's objects and the maps that cross the bridge to JavaScript.
 * Every X2Map method turns a null object into a null map. The keys are:
 * - response: "success" (boolean); on failure also "error", {"code" (int), "message" (String)}
 *   from the PluginAPIError, or null when the response carries none. CommAPIModule adds "result".
 * - rect: "left", "top", "right", "bottom" (ints).
 * - size (from JavaScript): "width", "height" (numbers).
 * - layer: "layerId" (int), "name" (String), "isVisible", "isCurrent" (booleans).
 * - title: "page", "style" (ints), "rect" (rect map).
 * - keyword: "page" (int), "keyword" (String), "rect" (rect map).
 * - text box: "text" (String), "fontSize" (double), "textAlign" (int), "rect" (rect map).
 * - geometry: "type", "penType", "penColor", "penWidth" (ints), "points" (array of {x, y}),
 *   "ellipseCenterPoint" ({x, y}), "ellipseMajorAxisRadius", "ellipseMinorAxisRadius",
 *   "ellipseAngle" (doubles).
 * - link: "linkType" (int), "destPath" (String), "destPage", "style" (ints), "rect" (rect map).
 * - lasso type counts: "strokeNum", "titleNum", "textNum", "linkNum", "geometryNum" (ints).
 * - lasso region: "rect" (rect map), "rotationDegree" (int).
 * - note style: "name" (String), "type" (int), "path" (String).
 * - pen: "penType", "penColor", "penWidth" (ints).
 * The element map itself is PluginAppAPI.trail2Map's.
 */
package com.gartelix.supernote.pluginlib.utils;

import android.graphics.Rect;
import android.util.SizeF;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.plugincommon.data.common.PenInfo;
import com.gartelix.supernote.plugincommon.data.common.lasso.LassoRegionInfo;
import com.gartelix.supernote.plugincommon.data.common.lasso.LassoTrailTypeNum;
import com.gartelix.supernote.plugincommon.data.common.trail.Geometry;
import com.gartelix.supernote.plugincommon.data.common.trail.KeyWord;
import com.gartelix.supernote.plugincommon.data.common.trail.Link;
import com.gartelix.supernote.plugincommon.data.common.trail.TextBox;
import com.gartelix.supernote.plugincommon.data.common.trail.Title;
import com.gartelix.supernote.plugincommon.data.note.Layer;
import com.gartelix.supernote.plugincommon.data.note.NoteStyle;
import com.gartelix.supernote.plugincommon.error.PluginAPIError;
import com.gartelix.supernote.plugincommon.response.PluginAPIResponse;

public class ConvertUtils {

    /**
     * A success gives {"success": true}. A failure gives {"success": false, "error": {"code",
     * "message"}}, with "error" null when the response has no error. A null response counts as a
     * failure without error.
     */
    public static WritableMap response2Map(PluginAPIResponse response) {
        WritableMap map = Arguments.createMap();
        boolean success = response != null && response.isSuccess();
        map.putBoolean("success", success);
        if (!success) {
            PluginAPIError error = response == null ? null : response.getError();
            if (error == null) {
                map.putMap("error", null);
            } else {
                WritableMap errorMap = Arguments.createMap();
                errorMap.putInt("code", error.getCode());
                errorMap.putString("message", error.getMessage());
                map.putMap("error", errorMap);
            }
        }
        return map;
    }

    public static WritableMap rect2Map(Rect rect) {
        if (rect == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("left", rect.left);
        map.putInt("top", rect.top);
        map.putInt("right", rect.right);
        map.putInt("bottom", rect.bottom);
        return map;
    }

    /**
     * A {width, height} map from JavaScript as a SizeF; a missing or null key counts as 0 and a
     * null map gives null.
     */
    public static SizeF map2Size(ReadableMap map) {
        if (map == null) {
            return null;
        }
        float width = map.hasKey("width") && !map.isNull("width") ? (float) map.getDouble("width") : 0;
        float height = map.hasKey("height") && !map.isNull("height") ? (float) map.getDouble("height") : 0;
        return new SizeF(width, height);
    }

    public static WritableMap layer2Map(Layer layer) {
        if (layer == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("layerId", layer.getLayerId());
        map.putString("name", layer.getName());
        map.putBoolean("isVisible", layer.isVisible());
        map.putBoolean("isCurrent", layer.isCurrent());
        return map;
    }

    public static WritableMap title2Map(Title title) {
        if (title == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("page", title.getPage());
        map.putInt("style", title.getStyle());
        map.putMap("rect", rect2Map(title.getRect()));
        return map;
    }

    public static WritableMap keyWord2Map(KeyWord keyWord) {
        if (keyWord == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("page", keyWord.getPage());
        map.putString("keyword", keyWord.getKeyword());
        map.putMap("rect", rect2Map(keyWord.getRect()));
        return map;
    }

    public static WritableMap text2Map(TextBox textBox) {
        if (textBox == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putString("text", textBox.getText());
        map.putDouble("fontSize", textBox.getFontSize());
        map.putInt("textAlign", textBox.getTextAlign());
        map.putMap("rect", rect2Map(textBox.getRect()));
        return map;
    }

    /**
     * The flat x,y points become a list of {x, y} maps; a null points array gives an empty list
     * and an odd last value is dropped.
     */
    public static WritableMap geometry2Map(Geometry geometry) {
        if (geometry == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("type", geometry.getType());
        map.putInt("penType", geometry.getPenType());
        map.putInt("penColor", geometry.getPenColor());
        map.putInt("penWidth", geometry.getPenWidth());
        WritableArray points = Arguments.createArray();
        float[] values = geometry.getPoints();
        if (values != null) {
            for (int i = 0; i + 1 < values.length; i += 2) {
                points.pushMap(point2Map(values[i], values[i + 1]));
            }
        }
        map.putArray("points", points);
        map.putMap("ellipseCenterPoint", point2Map(geometry.getEllipseCenterX(), geometry.getEllipseCenterY()));
        map.putDouble("ellipseMajorAxisRadius", geometry.getEllipseMajorAxisRadius());
        map.putDouble("ellipseMinorAxisRadius", geometry.getEllipseMinorAxisRadius());
        map.putDouble("ellipseAngle", geometry.getEllipseAngle());
        return map;
    }

    private static WritableMap point2Map(float x, float y) {
        WritableMap map = Arguments.createMap();
        map.putDouble("x", x);
        map.putDouble("y", y);
        return map;
    }

    public static WritableMap lassoLink2Map(Link link) {
        if (link == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("linkType", link.getLinkType());
        map.putString("destPath", link.getDestPath());
        map.putInt("destPage", link.getDestPage());
        map.putInt("style", link.getStyle());
        map.putMap("rect", rect2Map(link.getRect()));
        return map;
    }

    public static WritableMap lassoTrailTypeNum2Map(LassoTrailTypeNum typeNum) {
        if (typeNum == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("strokeNum", typeNum.getStrokeNum());
        map.putInt("titleNum", typeNum.getTitleNum());
        map.putInt("textNum", typeNum.getTextNum());
        map.putInt("linkNum", typeNum.getLinkNum());
        map.putInt("geometryNum", typeNum.getGeometryNum());
        return map;
    }

    public static WritableMap lassoRegion2Map(LassoRegionInfo regionInfo) {
        if (regionInfo == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putMap("rect", rect2Map(regionInfo.getRect()));
        map.putInt("rotationDegree", regionInfo.getRotationDegree());
        return map;
    }

    public static WritableMap noteStyle2Map(NoteStyle noteStyle) {
        if (noteStyle == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putString("name", noteStyle.getName());
        map.putInt("type", noteStyle.getType());
        map.putString("path", noteStyle.getPath());
        return map;
    }

    public static WritableMap penInfo2Map(PenInfo penInfo) {
        if (penInfo == null) {
            return null;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("penType", penInfo.getPenType());
        map.putInt("penColor", penInfo.getPenColor());
        map.putInt("penWidth", penInfo.getPenWidth());
        return map;
    }
}
