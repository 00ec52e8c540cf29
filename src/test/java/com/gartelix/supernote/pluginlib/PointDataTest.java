/*
 * Exercises opElementPointData, which reads and edits the point arrays of an element in the
 * plugin's cache, chosen by uuid, array type 0 to 7 and op code. in() builds point k of a type as
 * the bridge receives it and out() as GET returns it, so values() and expected() turn lists of k
 * into arguments and expected answers. all() reads a whole array by SIZE, then GET over 0 to count
 * - 1. The tests cover counting and reading, the index rules of each op, rows and sub-indexes of
 * type 1, narrowing of values, padding of recognition arrays, unknown input, and the cache total
 * following edits.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.ReadableArray;
import com.gartelix.supernote.plugincommon.data.common.trail.Stroke;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;
import com.gartelix.supernote.pluginlib.utils.MemoryCalculate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** opElementPointData on elements of the module's cache, for its 8 types and 6 ops. */
public class PointDataTest extends AppTestBase {
    /**
     * Op codes as passed to opElementPointData; the unknown-op check uses 9.
     */
    private static final int SIZE = 0, ADD = 1, GET = 2, DELETE = 3, INSERT = 4, REPLACE = 5;

    private String create(double type) {
        return (String) asMap(result(call(p -> api.createElement(type, p)))).get("uuid");
    }

    private Object op(String uuid, int type, int op, ReadableArray index, ReadableArray sub, ReadableArray values) {
        return call(p -> api.opElementPointData(uuid, type, op, index, sub, values, p));
    }

    private Object op(String uuid, int type, int op, ReadableArray index, ReadableArray values) {
        return op(uuid, type, op, index, null, values);
    }

    /** Point k of a type as JavaScript sends it (type 1: a row of one point). */
    private static Object in(int type, int k) {
        // Type 1 points are rows, so one point is a one-row array; types 3 and 4 take plain
        // numbers, type 5 booleans, type 7 adds flag and timestamp, and the rest take x, y maps.
        switch (type) {
            case 1: return array(map("x", k, "y", k + 0.5));
            case 3: case 4: return k;
            case 5: return k % 2 == 0;
            case 6: return map("x", k, "y", k + 0.5);
            case 7: return map("x", k, "y", -k, "flag", k % 3, "timestamp", 1000.0 * k);
            default: return map("x", k, "y", -k);
        }
    }

    /** Point k of a type as GET answers it. */
    private static Object out(int type, int k) {
        switch (type) {
            // Type 1 and type 6 coordinates come back as doubles while the other map types keep
            // ints; for k = 2, type 1 gives a list holding {x: 2.0, y: 2.5}.
            case 1: return Collections.singletonList(Map.of("x", (double) k, "y", k + 0.5));
            case 3: case 4: return k;
            case 5: return k % 2 == 0;
            case 6: return Map.of("x", (double) k, "y", k + 0.5);
            case 7: return Map.of("x", k, "y", -k, "flag", k % 3, "timestamp", 1000.0 * k);
            default: return Map.of("x", k, "y", -k);
        }
    }

    private static ReadableArray values(int type, int... ks) {
        Object[] values = new Object[ks.length];
        for (int i = 0; i < ks.length; i++) values[i] = in(type, ks[i]);
        return array(values);
    }

    private static List<Object> expected(int type, int... ks) {
        List<Object> list = new ArrayList<>();
        for (int k : ks) list.add(out(type, k));
        return list;
    }

    private List<Object> all(String uuid, int type) {
        int count = (Integer) op(uuid, type, SIZE, null, null);
        // A zero count would make the range 0 to -1, so an empty list is built instead of calling
        // GET.
        return count == 0 ? new ArrayList<>() : asList(op(uuid, type, GET, array(0, count - 1), null));
    }

    @Test
    public void addedStrokePointsAreCountedAndReadBack() {
        String uuid = create(0);
        // points(...) gives three x, y pairs; GET with [1, 2] is an inclusive range, so the second
        // and third points come back.
        assertEquals(true, op(uuid, 2, ADD, null, points(10, 20, 11, 21, 12, 22)));
        assertEquals(3, op(uuid, 2, SIZE, null, null));
        assertEquals(Arrays.asList(Map.of("x", 11, "y", 21), Map.of("x", 12, "y", 22)),
                op(uuid, 2, GET, array(1, 2), null));
    }

    @Test
    public void sizeAddAndGetForEveryType() {
        // Each type gets a fresh element, so SIZE starts at 0 every time.
        for (int type = 0; type <= 7; type++) {
            String uuid = create(100);  // no Stroke yet: the stroke types attach one
            String t = "type " + type;
            assertEquals(t, 0, op(uuid, type, SIZE, null, null));
            assertEquals(t, true, op(uuid, type, ADD, null, values(type, 0, 1, 2)));
            assertEquals(t, true, op(uuid, type, ADD, null, values(type, 3)));
            assertEquals(t, 4, op(uuid, type, SIZE, null, null));
            // A one-item index reads a single point and a two-item index an inclusive range: [1,
            // 3] gives points 1, 2 and 3.
            assertEquals(t, expected(type, 1), op(uuid, type, GET, array(1), null));
            assertEquals(t, expected(type, 1, 2, 3), op(uuid, type, GET, array(1, 3), null));
            // A reversed range gives an empty list, while an end at the count (4), a start at the
            // count, a negative start or no index give null.
            assertEquals(t, Collections.emptyList(), op(uuid, type, GET, array(2, 1), null));
            assertNull(t, op(uuid, type, GET, array(2, 4), null));
            assertNull(t, op(uuid, type, GET, array(4), null));
            assertNull(t, op(uuid, type, GET, array(-1, 1), null));
            assertNull(t, op(uuid, type, GET, null, null));
        }
    }

    @Test
    public void deleteInsertAndReplaceFollowTheIndexRulesForEveryType() {
        for (int type = 0; type <= 7; type++) {
            String uuid = create(0);
            String t = "type " + type;
            op(uuid, type, ADD, null, values(type, 0, 1, 2, 3, 4));
            assertEquals(t, true, op(uuid, type, DELETE, array(3, 10), null));  // the end is clamped
            assertEquals(t, true, op(uuid, type, DELETE, array(7), null));  // past the end: nothing to do
            assertEquals(t, false, op(uuid, type, DELETE, array(-1), null));
            assertEquals(t, false, op(uuid, type, DELETE, null, null));
            // From points 0 to 4, deleting 3 to 4 leaves 0, 1, 2; the index 7 and the refused
            // calls change nothing.
            assertEquals(t, expected(type, 0, 1, 2), all(uuid, type));

            assertEquals(t, true, op(uuid, type, INSERT, array(3), values(type, 5)));  // at the count: appends
            assertEquals(t, false, op(uuid, type, INSERT, array(5), values(type, 6)));
            // Inserting at 1 puts 6 and 7 before the old point 1, so with 5 appended the array is
            // 0, 6, 7, 1, 2, 5; an index past the count, a negative index or an empty value array
            // answers false.
            assertEquals(t, true, op(uuid, type, INSERT, array(1), values(type, 6, 7)));
            assertEquals(t, false, op(uuid, type, INSERT, array(0), array()));
            assertEquals(t, false, op(uuid, type, INSERT, array(-1), values(type, 6)));
            assertEquals(t, expected(type, 0, 6, 7, 1, 2, 5), all(uuid, type));

            // REPLACE over [1, 2] swaps the two points there (6, 7) for three values, so the array
            // grows by one to 0, 8, 9, 10, 1, 2, 5; the clamped replace then turns the last point
            // into 11.
            assertEquals(t, true, op(uuid, type, REPLACE, array(1, 2), values(type, 8, 9, 10)));
            assertEquals(t, true, op(uuid, type, REPLACE, array(6, 9), values(type, 11)));  // clamped
            assertEquals(t, true, op(uuid, type, REPLACE, array(7), values(type, 12)));  // at the count: appends
            assertEquals(t, false, op(uuid, type, REPLACE, array(0), array()));
            assertEquals(t, false, op(uuid, type, REPLACE, array(-1), values(type, 6)));
            // Past the count REPLACE is refused, unlike a range whose end alone is past it.
            assertEquals(t, false, op(uuid, type, REPLACE, array(9), values(type, 6)));
            assertEquals(t, false, op(uuid, type, 9, array(0), values(type, 6)));  // unknown op
            assertEquals(t, expected(type, 0, 8, 9, 10, 1, 2, 11, 12), all(uuid, type));
        }
    }

    @Test
    public void contourSubIndexEditsThePointsOfOneRow() {
        String uuid = create(0);
        // Two rows are added at once, the first of three points and the second of one; SIZE
        // without a sub-index counts rows.
        op(uuid, 1, ADD, null, array(points(1, 1, 2, 2, 3, 3), points(4, 4)));
        assertEquals(2, op(uuid, 1, SIZE, null, null));
        // Given a row index and a sub-index, SIZE counts the points of that row.
        assertEquals(3, op(uuid, 1, SIZE, array(0), array(0), null));
        assertEquals(2, op(uuid, 1, SIZE, array(9), array(0), null));  // no such row: whole rows
        assertEquals(Arrays.asList(Map.of("x", 2.0, "y", 2.0), Map.of("x", 3.0, "y", 3.0)),
                op(uuid, 1, GET, array(0), array(1, 2), null));
        // Only the first value row's point (5, 5) is appended to row 1; (99, 99) does not appear
        // in the final read.
        assertEquals(true, op(uuid, 1, ADD, array(1), array(0), array(points(5, 5), points(99, 99))));
        // Row 0 goes from (1,1),(2,2),(3,3) to (2,2),(3,3) after the delete, to (2,2),(6,6) after
        // replacing sub-index 1, and to (7,7),(2,2),(6,6) after the insert at 0; an insert without
        // values answers false.
        assertEquals(true, op(uuid, 1, DELETE, array(0), array(0), null));
        assertEquals(true, op(uuid, 1, REPLACE, array(0), array(1), array(points(6, 6))));
        assertEquals(false, op(uuid, 1, INSERT, array(0), array(0), null));
        assertEquals(true, op(uuid, 1, INSERT, array(0), array(0), array(points(7, 7))));
        assertEquals(Arrays.asList(
                Arrays.asList(Map.of("x", 7.0, "y", 7.0), Map.of("x", 2.0, "y", 2.0), Map.of("x", 6.0, "y", 6.0)),
                Arrays.asList(Map.of("x", 4.0, "y", 4.0), Map.of("x", 5.0, "y", 5.0))), all(uuid, 1));
    }

    @Test
    public void valuesAreNarrowedToTheirArrays() {
        String uuid = create(0);
        // Type 0 coordinates wrap like 16-bit shorts, so 40000 becomes -25536 and -40000 becomes
        // 25536; a missing y reads 0.
        op(uuid, 0, ADD, null, array(map("x", 40000, "y", -40000), map("x", 3)));
        assertEquals(Arrays.asList(Map.of("x", -25536, "y", 25536), Map.of("x", 3, "y", 0)), all(uuid, 0));
        // Type 3 wraps the same way, and 2.9 is truncated to 2.
        op(uuid, 3, ADD, null, array(40000, 2.9));
        assertEquals(Arrays.asList(-25536, 2), all(uuid, 3));
        // Type 6 narrows to float: 0.1 reads back as the float nearest it, and 1e40, beyond float
        // range, as infinity.
        op(uuid, 6, ADD, null, array(map("x", 0.1, "y", 1e40)));
        assertEquals(Arrays.asList(Map.of("x", (double) 0.1f, "y", (double) Float.POSITIVE_INFINITY)), all(uuid, 6));
        // For type 7, a point without a timestamp reads -1.0, a null point reads all zeros, a
        // missing flag reads 0, and 5.7 is truncated to 5.0.
        op(uuid, 7, ADD, null, array(map("x", 1, "y", 2), null, map("x", 3, "timestamp", 5.7)));
        assertEquals(Arrays.asList(Map.of("x", 1, "y", 2, "flag", 0, "timestamp", -1.0),
                Map.of("x", 0, "y", 0, "flag", 0, "timestamp", 0.0),
                Map.of("x", 3, "y", 0, "flag", 0, "timestamp", 5.0)), all(uuid, 7));
    }

    @Test
    public void recognitionEditsPadShortFlagsAndTimestamps() throws Exception {
        String uuid = create(0);
        op(uuid, 7, ADD, null, values(7, 1, 2, 3));
        // pluginApp reaches the cached trail so its recognition arrays can be made short: one flag
        // and no timestamps for three points.
        Stroke stroke = ElementCacheTest.pluginApp(api).getTrail(uuid).getStroke();
        stroke.setRecognFlags(new int[]{1});
        stroke.setRecognTimestamps(null);
        // The edits pad the short arrays: padded flags read 0 and timestamps -1.0, while the
        // inserted point 4 keeps its own values; deleting index 0 then drops point 1, the one with
        // the only given flag.
        assertEquals(true, op(uuid, 7, INSERT, array(2), values(7, 4)));
        assertEquals(true, op(uuid, 7, DELETE, array(0), null));
        assertEquals(Arrays.asList(Map.of("x", 2, "y", -2, "flag", 0, "timestamp", -1.0), out(7, 4),
                Map.of("x", 3, "y", -3, "flag", 0, "timestamp", -1.0)), all(uuid, 7));
    }

    @Test
    public void unknownTypeOrElementAnswersNull() {
        String uuid = create(0);
        // Every op, SIZE through REPLACE, answers null for type 8, type -1 or an unknown uuid.
        for (int op = SIZE; op <= REPLACE; op++) {
            assertNull(op(uuid, 8, op, array(0), values(2, 1)));
            assertNull(op(uuid, -1, op, array(0), values(2, 1)));
            assertNull(op("no-such-uuid", 2, op, array(0), values(2, 1)));
        }
        // Once recycled, the uuid is gone from the cache and SIZE answers null.
        api.recycleElement(uuid);
        assertNull(op(uuid, 2, SIZE, null, null));
    }

    @Test
    public void theCacheTotalFollowsPointEdits() throws Exception {
        PluginAppAPI app = ElementCacheTest.pluginApp(api);
        String uuid = create(0);
        // 68 bytes below the limit: 3 stroke points add 16 + 3 * 8 bytes, one recognition point
        // adds 16 + 8 (x, y), 16 + 4 (flag) and 16 + 8 (timestamp).
        app.updateTrailMapMemorySize(0, ElementCacheTest.LIMIT - 40 - 68 - MemoryCalculate.calculateTrailMemorySize(app.getTrail(uuid)));
        // After these three points the total is 68 bytes below the limit, and the type 7 GET adds
        // nothing, so createElement still succeeds.
        op(uuid, 2, ADD, null, values(2, 1, 2, 3));
        op(uuid, 7, GET, array(0), null);
        assertEquals(false, full());
        // One recognition point adds 24 + 20 + 24 = 68 bytes, bringing the total up to the limit,
        // so createElement answers 201.
        op(uuid, 7, ADD, null, values(7, 1));
        assertEquals(true, full());
        op(uuid, 7, DELETE, array(0), null);  // 20 bytes freed
        assertEquals(false, full());
        op(uuid, 2, INSERT, array(0), values(2, 4, 5, 6));
        assertEquals(true, full());
        // The stroke holds six points here, at indexes 0 to 5; replacing them all with one point
        // removes five and makes room again.
        op(uuid, 2, REPLACE, array(0, 5), values(2, 7));
        assertEquals(false, full());
        op(uuid, 2, ADD, null, values(2, 1, 2, 3, 4, 5));
        assertEquals(true, full());
        api.recycleElement(uuid);  // its present size is taken off
        assertEquals(false, full());
    }

    /** Whether createElement answers TRAIL_CACHE_OUT_MEMORY; an element it makes is recycled. */
    private boolean full() {
        Map<String, Object> response = asMap(call(p -> api.createElement(0, p)));
        // Recycling the probe element keeps each probe from adding to the total it measures.
        if (errorCode(response) == 201) {
            return true;
        }
        api.recycleElement((String) asMap(result(response)).get("uuid"));
        return false;
    }
}
