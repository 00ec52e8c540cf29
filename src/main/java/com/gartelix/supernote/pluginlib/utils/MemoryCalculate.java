/*
 * Estimates how many bytes an Element takes in memory, for the element cache's total in
 * PluginAppAPI. The estimate is the sum of fixed object overheads and of the element's arrays and
 * strings at their primitive sizes: every non-null array adds ARRAY_OVERHEAD plus its length times
 * the size of its values, every non-null string adds STRING_OVERHEAD plus two bytes per char, and
 * every sub-object adds OBJECT_OVERHEAD.
 */
package com.gartelix.supernote.pluginlib.utils;

import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.plugincommon.data.common.trail.Geometry;
import com.gartelix.supernote.plugincommon.data.common.trail.Link;
import com.gartelix.supernote.plugincommon.data.common.trail.Stroke;
import com.gartelix.supernote.plugincommon.data.common.trail.TextBox;
import com.gartelix.supernote.plugincommon.data.common.trail.Title;

import java.lang.reflect.Array;

public class MemoryCalculate {

    /**
     * Header and fields of one object (the Element or one of its sub-objects).
     */
    public static final long OBJECT_OVERHEAD = 64;

    /**
     * Header and length of one array.
     */
    public static final long ARRAY_OVERHEAD = 16;

    /**
     * The String object and its backing array's header.
     */
    public static final long STRING_OVERHEAD = 40;

    /**
     * A null element counts as 0 bytes. For example an element with a Stroke of 10 ints of points
     * and nothing else takes 64 + 64 + 16 + 40 = 184 bytes, plus its UUID string.
     */
    public static long calculateTrailMemorySize(Element trail) {
        if (trail == null) {
            return 0;
        }
        long size = OBJECT_OVERHEAD;
        size += stringSize(trail.getUUID());
        size += arraySize(trail.getAngles(), 2);
        float[][] contours = trail.getContoursSrc();
        if (contours != null) {
            // The outer array holds one reference per row.
            size += ARRAY_OVERHEAD + contours.length * 8L;
            for (float[] row : contours) {
                size += arraySize(row, 4);
            }
        }

        Stroke stroke = trail.getStroke();
        if (stroke != null) {
            size += OBJECT_OVERHEAD;
            size += arraySize(stroke.getPoints(), 4);
            size += arraySize(stroke.getPressures(), 2);
            size += arraySize(stroke.getEraseLineTrailNums(), 4);
            size += arraySize(stroke.getFlagDraw(), 1);
            size += arraySize(stroke.getMarkPenDirection(), 4);
            size += arraySize(stroke.getRecognPoints(), 4);
            size += arraySize(stroke.getRecognFlags(), 4);
            size += arraySize(stroke.getRecognTimestamps(), 8);
        }
        Title title = trail.getTitle();
        if (title != null) {
            size += OBJECT_OVERHEAD;
        }
        TextBox textBox = trail.getTextBox();
        if (textBox != null) {
            size += OBJECT_OVERHEAD + stringSize(textBox.getText());
        }
        Link link = trail.getLink();
        if (link != null) {
            size += OBJECT_OVERHEAD + stringSize(link.getDestPath());
        }
        Geometry geometry = trail.getGeometry();
        if (geometry != null) {
            size += OBJECT_OVERHEAD + arraySize(geometry.getPoints(), 4);
        }
        return size;
    }

    /**
     * ARRAY_OVERHEAD plus length times valueSize, or 0 for null; array is any primitive array.
     */
    private static long arraySize(Object array, int valueSize) {
        if (array == null) {
            return 0;
        }
        return ARRAY_OVERHEAD + (long) Array.getLength(array) * valueSize;
    }

    private static long stringSize(String value) {
        if (value == null) {
            return 0;
        }
        return STRING_OVERHEAD + value.length() * 2L;
    }
}
