/*
 * Connects a React Native plugin API to the note host. Each public method gets a JavaScript
 * Promise and checks its local preconditions. It then either answers from local state or hands the
 * request to the shared HostCommonAPI instance along with a callback. Most replies are a response
 * map from ConvertUtils.response2Map, with a "result" entry added only when the response succeeds.
 * A per-plugin element cache owned by PluginAppAPI backs createElement, getCacheElement and
 * opElementPointData. The last of these edits the flat point arrays of a cached Element through
 * one shared splice helper, then re-measures the element so the cache's memory total stays in
 * step.
 */
package com.gartelix.supernote.pluginlib.modules;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.util.SizeF;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.gartelix.supernote.plugincommon.data.common.PenInfo;
import com.gartelix.supernote.plugincommon.data.common.lasso.LassoRegionInfo;
import com.gartelix.supernote.plugincommon.data.common.lasso.LassoTrailTypeNum;
import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.plugincommon.data.common.trail.Geometry;
import com.gartelix.supernote.plugincommon.data.common.trail.KeyWord;
import com.gartelix.supernote.plugincommon.data.common.trail.Link;
import com.gartelix.supernote.plugincommon.data.common.trail.Stroke;
import com.gartelix.supernote.plugincommon.data.common.trail.TextBox;
import com.gartelix.supernote.plugincommon.data.common.trail.Title;
import com.gartelix.supernote.plugincommon.data.note.Layer;
import com.gartelix.supernote.plugincommon.data.note.NoteStyle;
import com.gartelix.supernote.plugincommon.error.PluginAPIError;
import com.gartelix.supernote.plugincommon.response.PluginAPIResponse;
import com.gartelix.supernote.pluginlib.NativePluginAPISpec;
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;
import com.gartelix.supernote.pluginlib.bean.NoteTemplate;
import com.gartelix.supernote.pluginlib.callback.RequestHostCallback;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;
import com.gartelix.supernote.pluginlib.utils.ConvertUtils;
import com.gartelix.supernote.pluginlib.utils.FileUtils;
import com.gartelix.supernote.pluginlib.utils.MemoryCalculate;
import com.gartelix.supernote.pluginlib.utils.TemplateUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Every early-return path in this class resolves its promise before returning. Failures reach
 * JavaScript as a resolved response map carrying a PluginAPIError, not as a rejection. The
 * exceptions are the few methods that wrap the host call in a try block and reject on a
 * synchronously thrown exception.
 */
@ReactModule(name = "NativePluginAPI")
public class CommAPIModule extends NativePluginAPISpec {
    /**
     * Taken from getName(), so log lines carry the module name that the spec reports.
     */
    private final String TAG = getName();
    /**
     * The ReactApplicationContext passed to the constructor. It supplies the package name and
     * resources for resource URIs, and FileUtils.isValidPath receives it when checking output
     * paths.
     */
    private Context mContext;
    /**
     * Filled by the first getNoteSystemTemplates call and reused for every later call on this
     * module instance. Nothing in this class clears it, so the template list is read once.
     */
    private List<NoteTemplate> templateListCache = null;
    /**
     * Per-plugin state that owns the element cache keyed by UUID, the lasso state and the cache
     * memory total. It can be null, which is why almost every entry point checks it first and
     * replies with PLUGIN_APP_NULL.
     */
    PluginAppAPI mPluginApp;


    /**
     * Values of the type argument to opElementPointData, choosing which Element array is edited.
     * Shapes differ. Angles, stroke points and mark-pen direction are flat x,y pairs, so one point
     * is two slots. Pressures, erase-line numbers and write flags use one slot per point. Contours
     * are rows of x,y pairs. Recognition data is three parallel arrays.
     */
    private final int TRAIL_POINT_TYPE_ANGLE_POINT = 0;
    private final int TRAIL_POINT_TYPE_CONTOUR_POINT = 1;
    private final int TRAIL_POINT_TYPE_STROKE_SAMPLE_POINT = 2;
    private final int TRAIL_POINT_TYPE_STROKE_PRESSURE_POINT = 3;
    private final int TRAIL_POINT_TYPE_ERASE_LINE_DATA = 4;
    private final int TRAIL_POINT_TYPE_WRITE_FLAG = 5;
    private final int TRAIL_POINT_TYPE_MARK_PEN_DIRECTION = 6;
    private final int TRAIL_POINT_TYPE_RECOGNITION_DATA_POINT = 7;

    /**
     * Values of opType for opElementPointData. GET_LIST_SIZE and GET_POINT_BY_INDEX only read. The
     * other four go through resolveSpliceParams and arraySplice and may replace the stored array.
     */
    private final int TRAIL_OP_TYPE_GET_LIST_SIZE = 0;
    private final int TRAIL_OP_TYPE_ADD_POINT = 1;
    private final int TRAIL_OP_TYPE_GET_POINT_BY_INDEX = 2;
    private final int TRAIL_OP_TYPE_DELETE_POINT_BY_INDEX = 3;
    private final int TRAIL_OP_TYPE_INSERT_POINT_AT_INDEX = 4;
    private final int TRAIL_OP_TYPE_REPLACE_POINT_AT_INDEX = 5;

    private final int STYLE_MAX = 4;

    /**
     * Both arguments are stored as given. pluginApp may be null, in which case most methods reply
     * with PLUGIN_APP_NULL instead of doing work.
     */
    public CommAPIModule(ReactApplicationContext reactContext, PluginAppAPI pluginApp) {
        super(reactContext);
        mContext = reactContext;
        mPluginApp = pluginApp;
    }

    /**
     * Lets opArray turn an inclusive point range into a bridge value without knowing the array's
     * element type. Each case in opElementPointData supplies a lambda that closes over the array
     * it read.
     */
    private interface PointRangeFormatter {
        Object format(int fromIndex, int toIndex);
    }

    /**
     * Element numbers within a page count from 1, so 0 and every negative number are rejected.
     * getElement and the delete paths rely on this before contacting the host.
     */
    private boolean isInvalidElementNum(int num) {
        return num < 1;
    }

    /**
     * Stops at the first invalid number and returns null, so one bad entry rejects the whole
     * request. For example, [2, 0, 5] returns null at the 0, and the caller replies with
     * ELEMENT_NUM. An empty array yields an empty list, which passes.
     */
    private List<Integer> toValidatedElementNums(ReadableArray numsArray) {
        List<Integer> nums = new ArrayList<>();
        for (int i = 0; i < numsArray.size(); i++) {
            int num = numsArray.getInt(i);
            if (isInvalidElementNum(num)) {
                return null;
            }
            nums.add(num);
        }
        return nums;
    }

    /**
     * Makes a new Element in the local cache and returns its map form. The returned UUID is the
     * key that getCacheElement, recycleElement and opElementPointData expect. Only the host-free
     * path of this class allocates elements this way.
     */
    @Override
    public void createElement(double type, Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        // Capacity is checked before anything is allocated. A full cache therefore rejects with
        // TRAIL_CACHE_OUT_MEMORY and leaves the cache unchanged.
        if (!mPluginApp.checkTrailCache()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.TRAIL_CACHE_OUT_MEMORY)));
            return;
        }


        Element trail = new Element();
        // A random UUID is the cache key. Every new element starts with trailNumInPage set to 1,
        // whatever type was requested.
        trail.setUUID(UUID.randomUUID().toString());
        trail.setType((int) type);
        trail.setTrailNumInPage(1);
        // Attaches an empty sub-object matching the numeric type: 0 gets a Stroke, 100 a Title,
        // 500 to 502 share a TextBox, 600 a Link and 700 a Geometry. Any other type value is still
        // cached, but with no sub-object attached. The double from JavaScript is truncated, so
        // 100.9 behaves as 100.
        switch (trail.getType()) {
            case 0:
                Stroke strokeTrail = new Stroke();
                trail.setStroke(strokeTrail);
                break;
            case 100:
                Title titleTrail = new Title();
                trail.setTitle(titleTrail);
                break;
            case 500:
            case 501:
            case 502:
                TextBox textBoxTrail = new TextBox();
                trail.setTextBox(textBoxTrail);
                break;
            case 600:
                Link linkTrail = new Link();
                trail.setLink(linkTrail);
                break;
            case 700:
                Geometry geometryTrail = new Geometry();
                trail.setGeometry(geometryTrail);
                break;
        }

        // The element is registered before it is converted. The map under "result" is a snapshot
        // taken at creation, and later point edits are not reflected in it.
        mPluginApp.addTrail(trail);
        PluginAPIResponse response = new PluginAPIResponse();
        response.setSuccess(true);
        WritableMap lastMap = ConvertUtils.response2Map(response);
        WritableMap mapTrail = mPluginApp.trail2Map(trail);
        lastMap.putMap("result", mapTrail);
        promise.resolve(lastMap);
    }

    /**
     * Gives no reply to JavaScript. The UUID goes to removeTrail unchecked, and the call does
     * nothing when the plugin app is null.
     */
    @Override
    public void recycleElement(String uuid) {
        if (mPluginApp != null) {
            mPluginApp.removeTrail(uuid);
        }
    }

    /**
     * Drops every cached element at once, also with no reply, and does nothing when the plugin app
     * is null.
     */
    @Override
    public void clearElementCache() {
        if (mPluginApp != null) {
            mPluginApp.clearTrailCache();
        }
    }

    /**
     * An unknown UUID still resolves as a success, with "result" set to null. JavaScript can
     * therefore tell a missing element (success, null) apart from a missing plugin app (error
     * response).
     */
    @Override
    public void getCacheElement(String uuid, Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        Element trail = mPluginApp.getTrail(uuid);
        PluginAPIResponse response = new PluginAPIResponse();
        response.setSuccess(true);
        WritableMap lastMap = ConvertUtils.response2Map(response);
        if (trail == null) {
            lastMap.putMap("result", null);
        } else {
            WritableMap mapTrail = mPluginApp.trail2Map(trail);
            lastMap.putMap("result", mapTrail);
        }
        promise.resolve(lastMap);
    }

    /**
     * Unlike the rest of the class, this method resolves with bare values rather than a response
     * map. GET_LIST_SIZE gives a point count and GET_POINT_BY_INDEX gives an array or null.
     * Mutating ops give true or false from resolveSpliceParams. A missing plugin app, a missing
     * element or an unknown type gives null. The promise is resolved before the new array is
     * stored.
     */
    @Override
    public void opElementPointData(String uuid, double type, double opType, ReadableArray index, ReadableArray subIndex, ReadableArray pointsArray, Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(null);
            return;
        }
        Element trail = mPluginApp.getTrail(uuid);
        if (trail == null) {
            promise.resolve(null);
            return;
        }

        int fromIndex = -1;
        int toIndex = -1;
        // index holds one or two point numbers. [3] means from = to = 3, and [2, 5] means the
        // inclusive range 2..5. Null or empty leaves both at -1, which GET_POINT_BY_INDEX, DELETE,
        // INSERT and REPLACE all treat as invalid.
        if (index != null && index.size() > 0) {
            fromIndex = index.getInt(0);
            toIndex = index.size() > 1 ? index.getInt(1) : fromIndex;
        }

        int fromSubIndex = -1;
        int toSubIndex = -1;
        // subIndex is read the same way but used only by the contour type. There it picks points
        // inside one contour row, while index picks the row itself.
        if (subIndex != null && subIndex.size() > 0) {
            fromSubIndex = subIndex.getInt(0);
            toSubIndex = subIndex.size() > 1 ? subIndex.getInt(1) : fromSubIndex;
        }

        // Only mutating operations need the memory size before and after
        boolean isMutating = (int) opType != TRAIL_OP_TYPE_GET_LIST_SIZE && (int) opType != TRAIL_OP_TYPE_GET_POINT_BY_INDEX;
        // Measured before the switch, so that the difference from the later measurement is the net
        // change this call made to the element.
        long oldSize = isMutating ? MemoryCalculate.calculateTrailMemorySize(trail) : 0;
        boolean isChanged = false;

        switch ((int) type) {
            // Angles are stored as x,y short pairs, so count is half the array length. For
            // example, 6 shorts make 3 points. The lambda reads the array captured here, which
            // matches the data during a GET because reads change nothing.
            case TRAIL_POINT_TYPE_ANGLE_POINT: {
                short[] angles = trail.getAngles();
                int count = angles == null ? 0 : angles.length / 2;
                short[] values = readShortXyFromReadable(pointsArray);
                short[] result = (short[]) opArray(angles, count, 2, (int) opType, fromIndex, toIndex, values, (start, end) -> shortXyRangeToWritable(angles, start, end), promise);
                if (result != null) {
                    trail.setAngles(result);
                    isChanged = true;
                }
                break;
            }
            // Contours have two modes. If subIndex is given and index names an existing row,
            // points inside that one row are edited. Otherwise whole rows are edited as single
            // units.
            case TRAIL_POINT_TYPE_CONTOUR_POINT: {
                float[][] contours = trail.getContoursSrc();
                // Single-row mode needs a non-negative fromSubIndex and a fromIndex inside the
                // rows array. For example, index [2] with subIndex [0, 1] reads points 0..1 of row
                // 2. An index of 9 on 3 rows falls through to row mode.
                if (fromSubIndex >= 0 && fromIndex >= 0 && contours != null && fromIndex < contours.length) {
                    float[] contour = contours[fromIndex];
                    int count = contour == null ? 0 : contour.length / 2;
                    // In single-row mode the first entry of pointsArray holds the point list for
                    // that row, and any further entries are ignored. A null or empty pointsArray
                    // gives an empty list, which INSERT and REPLACE reject.
                    float[] values = pointsArray != null && pointsArray.size() > 0 ? readFloatXyFromReadable(pointsArray.getArray(0)) : new float[0];
                    float[] result = (float[]) opArray(contour, count, 2, (int) opType, fromSubIndex, toSubIndex, values, (start, end) -> floatXyRangeToWritable(contour, start, end), promise);
                    if (result != null) {
                        // The new row is written into the array returned by getContoursSrc rather
                        // than passed through setContoursSrc, so the row edit lands in that outer
                        // array.
                        contours[fromIndex] = result;
                        isChanged = true;
                    }
                } else {
                    // Row mode counts rows, not points, so componentSize is 1 and arraySplice
                    // moves whole float[] rows. Each pointsArray entry is parsed as one row.
                    int count = contours == null ? 0 : contours.length;
                    float[][] values = readFloatRowsFromReadable(pointsArray);
                    float[][] result = (float[][]) opArray(contours, count, 1, (int) opType, fromIndex, toIndex, values, (start, end) -> floatRowsRangeToWritable(contours, start, end), promise);
                    if (result != null) {
                        trail.setContoursSrc(result);
                        isChanged = true;
                    }
                }
                break;
            }
            // Stroke sample points are int x,y pairs, with two slots per point, stored in the
            // element's Stroke.
            case TRAIL_POINT_TYPE_STROKE_SAMPLE_POINT: {
                // ensureStroke runs for reads too. Asking for the size on an element that has no
                // Stroke therefore attaches an empty one and reports 0.
                Stroke stroke = ensureStroke(trail);
                int[] points = stroke.getPoints();
                int count = points == null ? 0 : points.length / 2;
                int[] values = readIntXyFromReadable(pointsArray);
                int[] result = (int[]) opArray(points, count, 2, (int) opType, fromIndex, toIndex, values, (start, end) -> intXyRangeToWritable(points, start, end), promise);
                if (result != null) {
                    stroke.setPoints(result);
                    isChanged = true;
                }
                break;
            }
            // Pressures use one short per point, so count equals the array length and
            // componentSize is 1.
            case TRAIL_POINT_TYPE_STROKE_PRESSURE_POINT: {
                Stroke stroke = ensureStroke(trail);
                short[] pressures = stroke.getPressures();
                int count = pressures == null ? 0 : pressures.length;
                short[] values = readShortsFromReadable(pointsArray);
                short[] result = (short[]) opArray(pressures, count, 1, (int) opType, fromIndex, toIndex, values, (start, end) -> shortValuesRangeToWritable(pressures, start, end), promise);
                if (result != null) {
                    stroke.setPressures(result);
                    isChanged = true;
                }
                break;
            }
            // Erase-line data is one int per entry, parsed from plain JavaScript numbers, not
            // point maps.
            case TRAIL_POINT_TYPE_ERASE_LINE_DATA: {
                Stroke stroke = ensureStroke(trail);
                int[] eraseLineTrailNums = stroke.getEraseLineTrailNums();
                int count = eraseLineTrailNums == null ? 0 : eraseLineTrailNums.length;
                int[] values = readIntsFromReadable(pointsArray);
                int[] result = (int[]) opArray(eraseLineTrailNums, count, 1, (int) opType, fromIndex, toIndex, values, (start, end) -> intValuesRangeToWritable(eraseLineTrailNums, start, end), promise);
                if (result != null) {
                    stroke.setEraseLineTrailNums(result);
                    isChanged = true;
                }
                break;
            }
            // Write flags are one boolean per entry, parsed from plain JavaScript booleans.
            case TRAIL_POINT_TYPE_WRITE_FLAG: {
                Stroke stroke = ensureStroke(trail);
                boolean[] flagDraw = stroke.getFlagDraw();
                int count = flagDraw == null ? 0 : flagDraw.length;
                boolean[] values = readBooleansFromReadable(pointsArray);
                boolean[] result = (boolean[]) opArray(flagDraw, count, 1, (int) opType, fromIndex, toIndex, values, (start, end) -> booleanValuesRangeToWritable(flagDraw, start, end), promise);
                if (result != null) {
                    stroke.setFlagDraw(result);
                    isChanged = true;
                }
                break;
            }
            // The mark-pen direction is stored as float x,y pairs, with two slots per point, like
            // the contour rows.
            case TRAIL_POINT_TYPE_MARK_PEN_DIRECTION: {
                Stroke stroke = ensureStroke(trail);
                float[] direction = stroke.getMarkPenDirection();
                int count = direction == null ? 0 : direction.length / 2;
                float[] values = readFloatXyFromReadable(pointsArray);
                float[] result = (float[]) opArray(direction, count, 2, (int) opType, fromIndex, toIndex, values, (start, end) -> floatXyRangeToWritable(direction, start, end), promise);
                if (result != null) {
                    stroke.setMarkPenDirection(result);
                    isChanged = true;
                }
                break;
            }
            // Recognition data is three parallel arrays: x,y ints, flags and timestamps. The point
            // count comes from the x,y array alone. opRecognArrays splices all three with the same
            // bounds and reports whether it stored anything.
            case TRAIL_POINT_TYPE_RECOGNITION_DATA_POINT: {
                Stroke stroke = ensureStroke(trail);
                int[] recognitionPoints = stroke.getRecognPoints();
                int[] flags = stroke.getRecognFlags();
                long[] timestamps = stroke.getRecognTimestamps();
                int count = recognitionPoints == null ? 0 : recognitionPoints.length / 2;
                RecognArrays values = readRecognFromReadable(pointsArray);
                isChanged = opRecognArrays(stroke, recognitionPoints, flags, timestamps, count, (int) opType, fromIndex, toIndex, values, promise);
                break;
            }
            // An unknown type resolves null before any array is touched, so no memory update is
            // needed.
            default:
                promise.resolve(null);
                return;
        }

        // Only a stored change triggers a second measurement. The cache total is then moved by
        // newSize minus oldSize, so it tracks the element's real size after inserts and deletes.
        if (isChanged) {
            long newSize = MemoryCalculate.calculateTrailMemorySize(trail);
            mPluginApp.updateTrailMapMemorySize(oldSize, newSize);
        }
    }

    /**
     * Guarantees a Stroke for every stroke-based case by creating and attaching an empty one when
     * the element has none. The attached Stroke stays on the element afterwards.
     */
    private static Stroke ensureStroke(Element trail) {
        Stroke stroke = trail.getStroke();
        if (stroke == null) {
            stroke = new Stroke();
            trail.setStroke(stroke);
        }
        return stroke;
    }

    /**
     * Shared by every single-array case. It resolves the promise for the op and returns either the
     * new array to store or null when nothing should change. sourceCount is measured in points,
     * while componentSize converts points to raw slots for arraySplice.
     */
    private Object opArray(
            Object source,
            int sourceCount,
            int componentSize,
            int opType,
            int fromIndex,
            int toIndex,
            Object values,
            PointRangeFormatter formatter,
            Promise promise) {
        // Reports points, not raw slots. An x,y short array of length 6 reports 3.
        if (opType == TRAIL_OP_TYPE_GET_LIST_SIZE) {
            promise.resolve(sourceCount);
            return null;
        }

        // The range is inclusive and both ends are checked against the point count. With 3 points,
        // [1, 2] returns two items and [1, 3] returns null. A reversed range such as [2, 1] passes
        // the check and returns an empty array, because the formatter's loop never runs.
        if (opType == TRAIL_OP_TYPE_GET_POINT_BY_INDEX) {
            if (fromIndex < 0 || sourceCount <= toIndex) {
                promise.resolve(null);
                return null;
            }
            promise.resolve(formatter.format(fromIndex, toIndex));
            return null;
        }

        // Raw length of the parsed values array. Here it is only tested against zero, so INSERT
        // and REPLACE refuse an empty value list.
        int valueCount = values == null ? 0 : Array.getLength(values);
        int[] spliceRule = resolveSpliceParams(opType, sourceCount, fromIndex, toIndex, valueCount, promise);
        if (spliceRule == null) {
            return null;
        }
        // Delete passes null as the inserted values, so arraySplice only removes points.
        boolean delete = opType == TRAIL_OP_TYPE_DELETE_POINT_BY_INDEX;
        return arraySplice(source, componentSize, spliceRule[0], spliceRule[1], delete ? null : values);
    }

    /**
     * Turns an op and its indices into {start point, points to remove}, and resolves the promise
     * with the outcome. Resolution happens before arraySplice runs, so true means "accepted", not
     * "already stored". A null return means nothing should change, and the promise has already
     * been settled.
     */
    private int[] resolveSpliceParams(int opType, int sourceCount, int fromIndex, int toIndex, int valueCount, Promise promise) {
        switch (opType) {
            // Add always appends at the end and always reports success. An empty value list still
            // produces a new array with the same content, which the caller stores as a change.
            case TRAIL_OP_TYPE_ADD_POINT:
                promise.resolve(true);
                return new int[]{sourceCount, 0};
            // A negative start is an error. For example, with 5 points and index [3, 10], the end
            // is clamped to 4, so min(10, 4) - 3 + 1 = 2 points (3 and 4) are removed.
            case TRAIL_OP_TYPE_DELETE_POINT_BY_INDEX:
                if (fromIndex < 0) {
                    promise.resolve(false);
                    return null;
                }
                // A start at or past the end removes nothing but still reports success, so
                // deleting an already-gone point is not an error.
                if (sourceCount <= fromIndex) {
                    promise.resolve(true);
                    return null;
                }
                promise.resolve(true);
                return new int[]{fromIndex, Math.min(toIndex, sourceCount - 1) - fromIndex + 1};
            // Insert needs a non-negative start and at least one value. A start equal to the count
            // appends: with 4 points, inserting at 4 appends, while inserting at 5 fails.
            case TRAIL_OP_TYPE_INSERT_POINT_AT_INDEX:
                if (fromIndex < 0 || valueCount == 0) {
                    promise.resolve(false);
                    return null;
                }
                if (sourceCount < fromIndex) {
                    promise.resolve(false);
                    return null;
                }
                promise.resolve(true);
                return new int[]{fromIndex, 0};
            // Replace removes the clamped range and puts all new values in its place, so the count
            // can change. With 5 points, range [1, 2] and 3 values, 2 points go and 3 arrive,
            // giving 6. A start equal to the count gives count - 1 - count + 1 = 0 removals, which
            // appends.
            case TRAIL_OP_TYPE_REPLACE_POINT_AT_INDEX:
                if (fromIndex < 0 || valueCount == 0) {
                    promise.resolve(false);
                    return null;
                }
                if (sourceCount < fromIndex) {
                    promise.resolve(false);
                    return null;
                }
                promise.resolve(true);
                return new int[]{fromIndex, Math.min(toIndex, sourceCount - 1) - fromIndex + 1};
            // Read-only ops never reach here because opArray handles them first. Any other unknown
            // opType resolves false.
            default:
                promise.resolve(false);
                return null;
        }
    }

    /**
     * Builds a new array that equals source with deleteElements units removed at startElement and
     * insertedValues placed there. Units are elementSize slots each. Example: source
     * {x0,y0,x1,y1,x2,y2}, elementSize 2, start 1, delete 1, inserted {a,b,c,d}. That gives start
     * slot 2 and length 6 - 2 + 4 = 8, so the result is {x0,y0,a,b,c,d,x2,y2}.
     */
    private static Object arraySplice(Object source, int elementSize, int startElement, int deleteElements, Object insertedValues) {
        int sourceLength = source == null ? 0 : Array.getLength(source);
        int insertedLength = insertedValues == null ? 0 : Array.getLength(insertedValues);
        int start = startElement * elementSize;
        // A negative delete count is treated as zero, so a reversed range removes nothing and only
        // inserts.
        int deleteLength = Math.max(0, deleteElements) * elementSize;
        // The component type comes from source, or from insertedValues when source is null, so at
        // least one of them must be non-null. This handles primitive arrays and float[][] rows
        // alike.
        Class<?> componentType = (source != null ? source : insertedValues).getClass().getComponentType();
        Object result = Array.newInstance(componentType, sourceLength - deleteLength + insertedLength);
        // The prefix copy is capped at the source length, so a start at the very end copies the
        // whole source ahead of the inserted values.
        if (start > 0) {
            System.arraycopy(source, 0, result, 0, Math.min(start, sourceLength));
        }
        if (insertedLength > 0) {
            System.arraycopy(insertedValues, 0, result, start, insertedLength);
        }
        // The tail after the removed slots moves to just after the inserted values. When the
        // removal reaches the end, there is no tail to copy.
        int afterStart = start + deleteLength;
        if (afterStart < sourceLength) {
            System.arraycopy(source, afterStart, result, start + insertedLength, sourceLength - afterStart);
        }
        return result;
    }

    /**
     * The recognition counterpart of opArray. It resolves the promise the same way, but applies
     * one splice to three parallel arrays and stores them itself. It returns true only when new
     * arrays were stored, which tells the caller to update the memory total.
     */
    private boolean opRecognArrays(
            Stroke stroke,
            int[] recognitionPoints,
            int[] flags,
            long[] timestamps,
            int sourceCount,
            int opType,
            int fromIndex,
            int toIndex,
            RecognArrays values,
            Promise promise) {
        // The count is taken from the x,y array, so it is points, not ints.
        if (opType == TRAIL_OP_TYPE_GET_LIST_SIZE) {
            promise.resolve(sourceCount);
            return false;
        }

        // The range check matches opArray. Flags and timestamps shorter than the points array are
        // padded in the output by recognRangeToWritable.
        if (opType == TRAIL_OP_TYPE_GET_POINT_BY_INDEX) {
            if (fromIndex < 0 || sourceCount <= toIndex) {
                promise.resolve(null);
                return false;
            }
            promise.resolve(recognRangeToWritable(recognitionPoints, flags, timestamps, fromIndex, toIndex));
            return false;
        }

        // xy holds two ints per point, but here it only decides whether any values were supplied.
        int valueCount = values == null ? 0 : values.xy.length;
        int[] spliceRule = resolveSpliceParams(opType, sourceCount, fromIndex, toIndex, valueCount, promise);
        if (spliceRule == null) {
            return false;
        }
        int start = spliceRule[0];
        int deleteCount = spliceRule[1];
        boolean delete = opType == TRAIL_OP_TYPE_DELETE_POINT_BY_INDEX;
        // Flags and timestamps shorter than the points are first padded with the 0 and -1 that
        // reads show for them, so the one splice below stays in range for all three.
        int flagCount = flags == null ? 0 : flags.length;
        if (flagCount < sourceCount) {
            flags = Arrays.copyOf(flags == null ? new int[0] : flags, sourceCount);
        }
        int timestampCount = timestamps == null ? 0 : timestamps.length;
        if (timestampCount < sourceCount) {
            timestamps = Arrays.copyOf(timestamps == null ? new long[0] : timestamps, sourceCount);
            Arrays.fill(timestamps, timestampCount, sourceCount, -1L);
        }
        // The same start and delete count go to all three arrays, with unit 2 for points and unit
        // 1 for flags and timestamps, so they stay aligned. Example: deleting point 1 of 3 removes
        // ints 2..3 of the points array and entry 1 of each of the other two arrays.
        int[] nextPoints = (int[]) arraySplice(recognitionPoints, 2, start, deleteCount, delete ? null : values.xy);
        int[] nextFlags = (int[]) arraySplice(flags, 1, start, deleteCount, delete ? null : values.flags);
        long[] nextTimestamps = (long[]) arraySplice(timestamps, 1, start, deleteCount, delete ? null : values.timestamps);
        stroke.setRecognPoints(nextPoints);
        stroke.setRecognFlags(nextFlags);
        stroke.setRecognTimestamps(nextTimestamps);
        return true;
    }

    /**
     * Reads {x, y} maps into a flat pair array. A null map or a missing key gives 0. Values are
     * cast to short and wrap outside -32768..32767, so 40000 becomes -25536. A null list yields an
     * empty array, which INSERT and REPLACE treat as having no values.
     */
    private static short[] readShortXyFromReadable(ReadableArray src) {
        if (src == null) {
            return new short[0];
        }
        short[] result = new short[src.size() * 2];
        for (int i = 0; i < src.size(); i++) {
            ReadableMap m = src.getMap(i);
            result[i * 2] = (short) (m != null && m.hasKey("x") ? m.getInt("x") : 0);
            result[i * 2 + 1] = (short) (m != null && m.hasKey("y") ? m.getInt("y") : 0);
        }
        return result;
    }

    /**
     * Same layout as the short version, but it keeps the full int range of the bridge numbers.
     */
    private static int[] readIntXyFromReadable(ReadableArray src) {
        if (src == null) {
            return new int[0];
        }
        int[] result = new int[src.size() * 2];
        for (int i = 0; i < src.size(); i++) {
            ReadableMap m = src.getMap(i);
            result[i * 2] = m != null && m.hasKey("x") ? m.getInt("x") : 0;
            result[i * 2 + 1] = m != null && m.hasKey("y") ? m.getInt("y") : 0;
        }
        return result;
    }

    /**
     * Coordinates arrive as doubles and are narrowed to float, so very precise values lose digits.
     * Absent keys or maps give 0.
     */
    private static float[] readFloatXyFromReadable(ReadableArray src) {
        if (src == null) {
            return new float[0];
        }
        float[] result = new float[src.size() * 2];
        for (int i = 0; i < src.size(); i++) {
            ReadableMap m = src.getMap(i);
            result[i * 2] = (float) (m != null && m.hasKey("x") ? m.getDouble("x") : 0);
            result[i * 2 + 1] = (float) (m != null && m.hasKey("y") ? m.getDouble("y") : 0);
        }
        return result;
    }

    /**
     * One row per entry, each parsed as a point list. A null entry gives an empty row rather than
     * a null row.
     */
    private static float[][] readFloatRowsFromReadable(ReadableArray src) {
        if (src == null) {
            return new float[0][];
        }
        float[][] result = new float[src.size()][];
        for (int i = 0; i < src.size(); i++) {
            result[i] = readFloatXyFromReadable(src.getArray(i));
        }
        return result;
    }

    /**
     * Plain numbers, one per slot. The cast to short wraps values outside the short range in the
     * same way as the x,y reader.
     */
    private static short[] readShortsFromReadable(ReadableArray src) {
        if (src == null) {
            return new short[0];
        }
        short[] result = new short[src.size()];
        for (int i = 0; i < src.size(); i++) {
            result[i] = (short) src.getInt(i);
        }
        return result;
    }

    /**
     * Plain numbers, one per slot. getInt converts each bridge number to an int.
     */
    private static int[] readIntsFromReadable(ReadableArray src) {
        if (src == null) {
            return new int[0];
        }
        int[] result = new int[src.size()];
        for (int i = 0; i < src.size(); i++) {
            result[i] = src.getInt(i);
        }
        return result;
    }

    /**
     * Plain booleans, one per slot. A null list yields an empty array.
     */
    private static boolean[] readBooleansFromReadable(ReadableArray src) {
        if (src == null) {
            return new boolean[0];
        }
        boolean[] result = new boolean[src.size()];
        for (int i = 0; i < src.size(); i++) {
            result[i] = src.getBoolean(i);
        }
        return result;
    }

    /**
     * Builds the three parallel arrays together so they always have matching lengths. A null entry
     * leaves x, y, flag and timestamp at their defaults of 0. A present map that lacks "timestamp"
     * gets -1. Timestamps arrive as doubles and are truncated to long.
     */
    private static RecognArrays readRecognFromReadable(ReadableArray src) {
        int count = src == null ? 0 : src.size();
        int[] xy = new int[count * 2];
        int[] flags = new int[count];
        long[] timestamps = new long[count];
        for (int i = 0; i < count; i++) {
            ReadableMap m = src.getMap(i);
            if (m == null) continue;
            xy[i * 2] = m.hasKey("x") ? m.getInt("x") : 0;
            xy[i * 2 + 1] = m.hasKey("y") ? m.getInt("y") : 0;
            flags[i] = m.hasKey("flag") ? m.getInt("flag") : 0;
            timestamps[i] = m.hasKey("timestamp") ? (long) m.getDouble("timestamp") : -1;
        }
        return new RecognArrays(xy, flags, timestamps);
    }

    /**
     * Output for the inclusive range fromIndex..toIndex. Callers have already checked that toIndex
     * is below the point count, so source[i * 2 + 1] stays in bounds.
     */
    private static WritableArray shortXyRangeToWritable(short[] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            WritableMap item = Arguments.createMap();
            item.putInt("x", source[i * 2]);
            item.putInt("y", source[i * 2 + 1]);
            result.pushMap(item);
        }
        return result;
    }

    /**
     * Same as the short version. Each point becomes an {x, y} map with int values.
     */
    private static WritableArray intXyRangeToWritable(int[] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            WritableMap item = Arguments.createMap();
            item.putInt("x", source[i * 2]);
            item.putInt("y", source[i * 2 + 1]);
            result.pushMap(item);
        }
        return result;
    }

    /**
     * Coordinates are sent as doubles, so floats reach JavaScript as regular numbers with their
     * float precision.
     */
    private static WritableArray floatXyRangeToWritable(float[] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            WritableMap item = Arguments.createMap();
            item.putDouble("x", source[i * 2]);
            item.putDouble("y", source[i * 2 + 1]);
            result.pushMap(item);
        }
        return result;
    }

    /**
     * Each row in the range is sent whole, as a list of {x, y} maps. A null or empty row becomes
     * an empty list, so the output keeps one entry per row.
     */
    private static WritableArray floatRowsRangeToWritable(float[][] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            float[] row = source[i];
            int rowPointCount = row == null ? 0 : row.length / 2;
            result.pushArray(rowPointCount == 0 ? Arguments.createArray() : floatXyRangeToWritable(row, 0, rowPointCount - 1));
        }
        return result;
    }

    /**
     * One number per slot over the inclusive range. Callers have already checked the bounds.
     */
    private static WritableArray shortValuesRangeToWritable(short[] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            result.pushInt(source[i]);
        }
        return result;
    }

    /**
     * One number per slot over the inclusive range. Callers have already checked the bounds.
     */
    private static WritableArray intValuesRangeToWritable(int[] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            result.pushInt(source[i]);
        }
        return result;
    }

    /**
     * One boolean per slot over the inclusive range. Callers have already checked the bounds.
     */
    private static WritableArray booleanValuesRangeToWritable(boolean[] source, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            result.pushBoolean(source[i]);
        }
        return result;
    }

    /**
     * Flags and timestamps may be shorter than the points array, so missing entries are filled
     * with 0 and -1. Timestamps are sent as doubles.
     */
    private static WritableArray recognRangeToWritable(int[] points, int[] flags, long[] timestamps, int fromIndex, int toIndex) {
        WritableArray result = Arguments.createArray();
        for (int i = fromIndex; i <= toIndex; i++) {
            WritableMap item = Arguments.createMap();
            item.putInt("x", points[i * 2]);
            item.putInt("y", points[i * 2 + 1]);
            item.putInt("flag", flags != null && i < flags.length ? flags[i] : 0);
            item.putDouble("timestamp", timestamps != null && i < timestamps.length ? timestamps[i] : -1);
            result.pushMap(item);
        }
        return result;
    }

    /**
     * Holds parsed recognition input. xy has two ints per point, while flags and timestamps have
     * one entry per point, at the same indices.
     */
    private static final class RecognArrays {
        final int[] xy;
        final int[] flags;
        final long[] timestamps;

        RecognArrays(int[] xy, int[] flags, long[] timestamps) {
            this.xy = xy;
            this.flags = flags;
            this.timestamps = timestamps;
        }
    }

    /**
     * 将套索选中的笔迹导出为sticker格式的文件
     * @param path 导出的文件路径
     * @param promise 回调
     */
    @Override
    public void saveStickerByLasso(String path, final Promise promise) {
        // The plugin app and the host API are checked first. Every method below follows this same
        // order, so a missing plugin app is always reported before a host that is not ready.
        if (mPluginApp == null) {
            Log.e(TAG, "saveStickerByLasso mPluginApp null");
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            Log.e(TAG, "saveStickerByLasso HostCommonAPI null");
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        // The output path is checked for the ".sticker" suffix together with the context and
        // plugin app before the host is asked. A wrong path resolves FILE_PATH_WRONG without
        // contacting the host.
        if (!FileUtils.isValidPath(mContext, mPluginApp, path, ".sticker")) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }

        // The host replies through the callback, possibly later. A successful result is cast to
        // boolean; otherwise the error fields from response2Map are all JavaScript sees.
        HostCommonAPI.getInstance().saveStickerByLasso(mPluginApp, path, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", (boolean) response.getResult());
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 读取某个sticker的尺寸
     * @param path sticker路径
     * @param promise 回调
     */
    @Override
    public void getStickerSize(String path, final Promise promise) {
        // Reading requires an existing file. Existence is checked before the path check, so a
        // missing file reports FILE_NOT_EXISTS even when the path would also be invalid.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        if (!FileUtils.isFileExists(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        if (!FileUtils.isValidPath(mContext, mPluginApp, path, ".sticker")) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }

        HostCommonAPI.getInstance().getStickerSize(mPluginApp, path, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    // The host returns the sticker bounds as a Rect, and only its width and height
                    // are passed on. The Rect's position is dropped.
                    Rect rect = (Rect) response.getResult();
                    WritableMap size = Arguments.createMap();
                    size.putInt("width", rect.width());
                    size.putInt("height", rect.height());
                    lastMap.putMap("result", size);
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 生成某个sticker的缩率图
     * @param stickerPath sticker路径
     * @param thumbPath 缩率图路径
     * @param size 尺寸
     * @param promise 回调
     */
    @Override
    public void generateStickerThumbnail(String stickerPath, String thumbPath, ReadableMap size, final Promise promise) {
        // Both paths and the size map go straight to the host, and the reply is a boolean on
        // success.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().generateStickerThumbnail(mPluginApp, stickerPath, thumbPath, size, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", (boolean) response.getResult());
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 导入sticker到当前所在页面
     * @param path sticker文件路径
     * @param promise 回调
     */
    @Override
    public void insertSticker(String path, final Promise promise) {
        // The source must exist and pass isValidStickerPath. Otherwise the reply is
        // FILE_NOT_EXISTS or FILE_TYPE_WRONG, in that order.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        if (!FileUtils.isValidStickerPath(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_TYPE_WRONG)));
            return;
        }

        HostCommonAPI.getInstance().insertSticker(mPluginApp, path, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", (boolean) response.getResult());
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 将trail转成sticker
     * @param map PluginTrailData
     * @param promise 回调
     */
    @Override
    public void convertElement2Sticker(ReadableMap map, final Promise promise) {
        // The element map goes to the host as received, and the reply is a boolean on success.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().convertElement2Sticker(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 设置套索框状态
     * @param hideLassoBtnShow 状态 [0,3]
     * @param promise 回调
     */
    @Override
    public void setLassoBoxState(double hideLassoBtnShow, final Promise promise) {
        // The state must lie in 0..3 inclusive. The check runs on the double, so 2.5 passes and is
        // then truncated to 2.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        if (hideLassoBtnShow < 0 || hideLassoBtnShow > 3) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        HostCommonAPI.getInstance().setLassoBoxState(mPluginApp, (int) hideLassoBtnShow, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", (boolean) response.getResult());
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 获取当前套索框的位置尺寸
     * @param promise 回调
     */
    @Override
    public void getLassoRect(final Promise promise) {
        // The host call sits in a try block, so an exception thrown while starting the request
        // rejects the promise. The callback runs outside the try block, so its exceptions are not
        // caught here.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        try {
            HostCommonAPI.getInstance().getLassoRect(mPluginApp, new RequestHostCallback() {
                @Override
                public void onResponse(PluginAPIResponse response) {
                    WritableMap lastMap = ConvertUtils.response2Map(response);
                    if (response.isSuccess()) {
                        // The host's result is read as a Rect and converted by
                        // ConvertUtils.rect2Map.
                        Rect rect = response.getResult(Rect.class);
                        WritableMap rectMap = ConvertUtils.rect2Map(rect);
                        lastMap.putMap("result", rectMap);
                    }
                    promise.resolve(lastMap);
                }
            });
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 改变套索框的位置、尺寸及旋转角度
     * @param rect 套索框的位置、尺寸
     * @param rotationDegree 套索框的旋转角度
     * @param promise 回调
     */
    @Override
    public void resizeLassoRect(ReadableMap rect, ReadableMap rotationDegree, final Promise promise) {
        // rotationDegree wraps an optional {value}. If the map, the key or the value is absent,
        // degree stays null and the host receives null.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        try {
            Integer degree = null;
            if (rotationDegree != null && rotationDegree.hasKey("value") && !rotationDegree.isNull("value")) {
                degree = rotationDegree.getInt("value");
            }
            HostCommonAPI.getInstance().resizeLassoRect(mPluginApp, rect, degree, new RequestHostCallback() {
                @Override
                public void onResponse(PluginAPIResponse response) {
                    WritableMap lastMap = ConvertUtils.response2Map(response);
                    if (response.isSuccess()) {
                        lastMap.putBoolean("result", response.getResult(Boolean.class));
                    }
                    promise.resolve(lastMap);
                }
            });
        } catch (Exception e) {
            promise.reject(e);
        }

    }


    /**
     * 选中绘制在该套索框中的trail
     * @param rect 套索框中的位置、尺寸
     * @param promise 回调
     */
    @Override
    public void lassoElements(ReadableMap rect, final Promise promise) {
        // The rect map goes to the host unconverted. The boolean result is read with a Boolean
        // type hint.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        try {
            HostCommonAPI.getInstance().lassoElements(mPluginApp, rect, new RequestHostCallback() {
                @Override
                public void onResponse(PluginAPIResponse response) {
                    WritableMap lastMap = ConvertUtils.response2Map(response);
                    if (response.isSuccess()) {
                        lastMap.putBoolean("result", response.getResult(Boolean.class));
                    }
                    promise.resolve(lastMap);
                }
            });
        } catch (Exception e) {
            promise.reject(e);
        }

    }

    /**
     * 将选中绘制的trail翻转
     * @param flipType 翻转类型 [1,2]
     * @param promise 回调
     */
    @Override
    public void flipLassoElements(double flipType, final Promise promise) {
        // Only flip types 1 and 2 are accepted; anything else resolves LASSO_FLIP_TYPE. The check
        // is on the double, so 1.5 passes and becomes 1.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (flipType < 1 || flipType > 2) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_FLIP_TYPE)));
            return;
        }
        HostCommonAPI.getInstance().flipLassoElements(mPluginApp, (int) flipType, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 保存当前文件
     * @param promise 回调
     */
    @Override
    public void saveCurrentNote(final Promise promise) {
        // No arguments are needed. The host's boolean result is read with a Boolean type hint.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        HostCommonAPI.getInstance().saveCurrentNote(mPluginApp, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", response.getResult(Boolean.class));
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 获取指定页面的所有trail
     * @param page 页索引
     * @param notePath 文件路径(绝对路径)
     * @param promise 回调
     */
    @Override
    public void getElements(double page, String notePath, final Promise promise) {
        // Needs an existing note file and free space in the element cache, checked in that order
        // before the host is contacted.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        if (!mPluginApp.checkTrailCache()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.TRAIL_CACHE_OUT_MEMORY)));
            return;
        }

        Log.i(TAG, "getElements");

        HostCommonAPI.getInstance().getElements(mPluginApp, (int) page, notePath, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);

                if (response.isSuccess()) {
                    // The host does not return elements directly. It returns the path of a file it
                    // wrote, and readElementArrayFromFile parses that file into the array sent to
                    // JavaScript.
                    String filePath = response.getResult(String.class);
                    WritableArray trailDataList = mPluginApp.readElementArrayFromFile(filePath);
                    lastMap.putArray("result", trailDataList);
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 替换指定页面的trail
     * @param notePath 文件路径(绝对路径)
     * @param page 页索引
     * @param elements PluginTrailData数组
     * @param promise 回调
     */
    @Override
    public void replaceElements(String notePath, double page, ReadableArray elements, final Promise promise) {
        // The elements array goes to the host unchanged. Only the note file's existence is checked
        // here.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().replaceElements(mPluginApp, notePath, (int) page, elements, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", (Boolean) response.getResult());
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 将trail插入到指定页面
     * @param notePath 文件路径(绝对路径)
     * @param page 页索引
     * @param elements PluginTrailData数组
     * @param promise 回调
     */
    @Override
    public void insertElements(String notePath, double page, ReadableArray elements, final Promise promise) {
        // Same checks as replaceElements. The host does the insertion and returns a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().insertElements(mPluginApp, notePath, (int) page, elements, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", (Boolean) response.getResult());
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 更新指定页面的trail
     * @param notePath 文件路径(绝对路径)
     * @param page 页索引
     * @param elements PluginTrailData 数组
     * @param promise 回调
     */
    @Override
    public void modifyElements(String notePath, double page, ReadableArray elements, final Promise promise) {
        // Same checks as replaceElements, but the host replies with a list of numbers.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().modifyElements(mPluginApp, notePath, (int) page, elements, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    // The host's result is a list of element numbers. Each one is copied into a
                    // JavaScript array in host order.
                    List<Integer> modifyTrailNums = (List<Integer>) response.getResult();
                    WritableArray numsArr = Arguments.createArray();
                    for (Integer num : modifyTrailNums) {
                        numsArr.pushInt(num);
                    }
                    lastMap.putArray("result", numsArr);
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 删除指定位置的trail
     * @param notePath 文件路径(绝对路径)
     * @param page 页索引
     * @param numsInPage trail索引数组，需大于等于1
     * @param promise 回调
     */
    @Override
    public void deleteElements(String notePath, double page, ReadableArray numsInPage, final Promise promise) {
        // The note must exist, and every number must be 1 or greater.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        // One number below 1 rejects the whole request with ELEMENT_NUM, so the host never
        // receives a partial list.
        List<Integer> nums = toValidatedElementNums(numsInPage);
        if (nums == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.ELEMENT_NUM)));
            return;
        }

        HostCommonAPI.getInstance().deleteElements(mPluginApp, notePath, (int) page, nums, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    lastMap.putBoolean("result", response.getResult(Boolean.class));
                }
                promise.resolve(lastMap);
            }
        });
    }



    /**
     * 获取当前被套索框选中绘制的trail
     * @param promise 回调
     */
    @Override
    public void getLassoElements(final Promise promise) {
        // Like getElements, the lasso selection arrives as a file path, which is parsed locally
        // into element maps.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        HostCommonAPI.getInstance().getLassoElements(mPluginApp, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);
                if (response.isSuccess()) {
                    String filePath = response.getResult(String.class);
                    WritableArray trailDataList = mPluginApp.readElementArrayFromFile(filePath);
                    lastMap.putArray("result", trailDataList);
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 获取当前被选中的trail的各个类型的个数
     * @param promise 回调
     */
    @Override
    public void getLassoElementTypeCounts(final Promise promise) {
        // This and the other lasso edit or query methods first need isLassoTrail() to be true.
        // Without a lasso selection they reply with LASSO_ERROR_NO_LASSO before contacting the
        // host.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().getLassoElementTypeCounts(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                LassoTrailTypeNum lassoTrailTypeNum = response.getResult(LassoTrailTypeNum.class);
                WritableMap res = ConvertUtils.lassoTrailTypeNum2Map(lassoTrailTypeNum);
                lastMap.putMap("result", res);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 删除被套索框选中的trail
     * @param promise 回调
     */
    @Override
    public void deleteLassoElements(final Promise promise) {
        // Requires an active lasso selection. The host deletes it and returns a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().deleteLassoElements(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定页面的所有图层
     * @param notePath 文件路径(绝对路径)
     * @param page 页索引
     * @param promise 回调
     */
    @Override
    public void getLayers(String notePath, double page, final Promise promise) {
        // A successful reply with a null result adds no "result" key. Otherwise each Layer is
        // converted by ConvertUtils.layer2Map, in host order.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().getLayers(mPluginApp, notePath, (int) page, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                List<Layer> layers = (List<Layer>) response.getResult();
                WritableArray layersArray = Arguments.createArray();
                for (Layer layer : layers) {
                    WritableMap layerMap = ConvertUtils.layer2Map(layer);
                    layersArray.pushMap(layerMap);
                }
                responseMap.putArray("result", layersArray);
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * Layer maps go to the host as received. A non-null success reply is a list of layer ids,
     * copied into a JavaScript array.
     */
    @Override
    public void modifyLayers(String notePath, double page, ReadableArray layers, final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().modifyLayers(mPluginApp, notePath, (int) page, layers, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                List<Integer> ids = (List<Integer>) response.getResult();
                WritableArray idArr = Arguments.createArray();
                for (Integer id : ids) {
                    idArr.pushInt(id);
                }
                responseMap.putArray("result", idArr);
            }
            promise.resolve(responseMap);
        });

    }

    /**
     * Inserts one layer map. "result" is added only when the host reports success with a non-null
     * result.
     */
    @Override
    public void insertLayer(String notePath, double page, ReadableMap layer, final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().insertLayer(mPluginApp, notePath, (int) page, layer, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                responseMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * The layer ids array goes to the host unchanged. "result" is set only on a non-null success.
     */
    @Override
    public void deleteLayers(String notePath, double page, ReadableArray layerIds, final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().deleteLayers(mPluginApp, notePath, (int) page, layerIds, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                responseMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * The id order in layerIds is passed unchanged, and the host applies it.
     */
    @Override
    public void sortLayers(String notePath, double page, ReadableArray layerIds, final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().sortLayers(mPluginApp, notePath, (int) page, layerIds, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                responseMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * 获取套索选中绘制的所有链接
     * @param promise 回调
     */
    @Override
    public void getLassoLinks(final Promise promise) {
        // Requires an active lasso. Each returned Link is converted with
        // ConvertUtils.lassoLink2Map, in host order.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().getLassoLinks(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                WritableArray array = Arguments.createArray();
                List<Link> datas = (List<Link>) response.getResult();
                for (Link data : datas) {
                    WritableMap dataMap = ConvertUtils.lassoLink2Map(data);
                    array.pushMap(dataMap);
                }
                lastMap.putArray("result", array);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 设置套索选中绘制的所有stroke，设置成外链
     * @param paramsMap 参数
     * @param promise 回调
     */
    @Override
    public void setLassoStrokeLink(ReadableMap paramsMap, final Promise promise) {
        // Requires an active lasso. The parameter map goes to the host unchanged.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }
        HostCommonAPI.getInstance().setLassoStrokeLink(mPluginApp, paramsMap, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                // Unlike most methods, the success result is an int rather than a boolean.
                lastMap.putInt("result", (int) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 插入文本外链
     * @param link link
     * @param promise 回调
     */
    @Override
    public void insertTextLink(ReadableMap link, final Promise promise) {
        // No lasso is required. The host inserts the link and returns an int result.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        HostCommonAPI.getInstance().insertTextLink(mPluginApp, link, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", (int) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 将选中绘制的linktrail组进行修改
     * @param link link
     * @param promise 回调
     */
    @Override
    public void modifyLassoLink(ReadableMap link, final Promise promise) {
        // Requires an active lasso selection containing the link to be changed.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().modifyLassoLink(mPluginApp, link, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }


    /**
     * 为选中绘制的所有stroke设置标签
     * @param titleParams titleData
     * @param promise 回调
     */
    @Override
    public void setLassoTitle(ReadableMap titleParams, final Promise promise) {
        // Requires an active lasso. The title map goes to the host as received.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().setLassoTitle(mPluginApp, titleParams, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定页面的所有标签
     * @param notePath 文件路径
     * @param pageList 页索引数组
     * @param promise 回调
     */
    @Override
    public void getTitles(String notePath, ReadableArray pageList, final Promise promise) {
        // No file check is made here. The JavaScript page numbers are copied into a List<Integer>
        // for the host.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < pageList.size(); i++) {
            pages.add(pageList.getInt(i));
        }
        HostCommonAPI.getInstance().getTitles(mPluginApp, notePath, pages, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                List<Title> titles = (List<Title>) response.getResult();
                WritableArray titlesArray = Arguments.createArray();
                for (Title title : titles) {
                    WritableMap titleMap = ConvertUtils.title2Map(title);
                    titlesArray.pushMap(titleMap);
                }
                responseMap.putArray("result", titlesArray);
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * 获取选中绘制的所有标签
     * @param promise 回调
     */
    @Override
    public void getLassoTitles(final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getLassoTitles(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                // A null result becomes a null "result", while an empty list becomes an empty
                // array, so JavaScript can tell the two cases apart.
                if (response.getResult() == null) {
                    lastMap.putArray("result", null);
                } else {
                    List<Title> data = (List<Title>) response.getResult();
                    WritableArray array = Arguments.createArray();
                    if (data != null && data.size() > 0) {
                        for (Title datum : data) {
                            WritableMap map = ConvertUtils.title2Map(datum);
                            array.pushMap(map);
                        }
                    }
                    lastMap.putArray("result", array);
                }
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 修改选中绘制的标签数据
     * @param titleParams titleData
     * @param promise 回调
     */
    @Override
    public void modifyLassoTitle(ReadableMap titleParams, final Promise promise) {
        // Requires an active lasso. The host returns a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().modifyLassoTitle(mPluginApp, titleParams, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定页面的所有关键字
     * @param notePath 文件路径
     * @param pageList 页索引数组
     * @param promise 回调
     */
    @Override
    public void getKeyWords(String notePath, ReadableArray pageList, final Promise promise) {
        // The page list is converted the same way as in getTitles. Each KeyWord then goes through
        // ConvertUtils.keyWord2Map.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < pageList.size(); i++) {
            pages.add(pageList.getInt(i));
        }

        HostCommonAPI.getInstance().getKeyWords(mPluginApp, notePath, pages, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                List<KeyWord> keyWords = (List<KeyWord>) response.getResult();
                WritableArray keyWordsArray = Arguments.createArray();
                for (KeyWord keyWord : keyWords) {
                    WritableMap keyWordMap = ConvertUtils.keyWord2Map(keyWord);
                    keyWordsArray.pushMap(keyWordMap);
                }
                responseMap.putArray("result", keyWordsArray);
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * The note must exist, and the page is truncated to an int before the keyword string is passed
     * on.
     */
    @Override
    public void insertKeyWord(String notePath, double page, String keyWord, final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().insertKeyWord(mPluginApp, notePath, (int) page, keyWord, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                responseMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * The keyword index and the page are both truncated to ints. The host decides what the index
     * refers to.
     */
    @Override
    public void deleteKeyWord(String notePath, double page, double index, final Promise promise) {
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().deleteKeyWord(mPluginApp, notePath, (int) page, (int) index, (response) -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                responseMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * 获取套索选中绘制的所有文本Text
     * @param promise 回调
     */
    @Override
    public void getLassoText(final Promise promise) {
        // Requires an active lasso. Boxes that text2Map turns into null are skipped, so the array
        // can be shorter than the host's list.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }

        HostCommonAPI.getInstance().getLassoText(mPluginApp, response -> {
            WritableMap responseMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                List<TextBox> textBoxes = (List<TextBox>) response.getResult();
                WritableArray textBoxesArray = Arguments.createArray();
                for (TextBox textBox : textBoxes) {
                    WritableMap textBoxMap = ConvertUtils.text2Map(textBox);
                    if (textBoxMap == null) {
                        continue;
                    }
                    textBoxesArray.pushMap(textBoxMap);
                }
                responseMap.putArray("result", textBoxesArray);
            }
            promise.resolve(responseMap);
        });
    }

    /**
     * 插入textTrail
     * @param map textBoxData
     * @param promise 回调
     */
    @Override
    public void insertText(ReadableMap map, final Promise promise) {
        // A null map is rejected locally with API_PARAMS_INVALID. Any other map goes to the host
        // unchecked.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (map == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        HostCommonAPI.getInstance().insertText(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 修改当前套索选中的text组trail
     * @param map textBoxParams
     * @param promise 回调
     */
    @Override
    public void modifyLassoText(ReadableMap map, final Promise promise) {
        // An active lasso is checked before the map, so a missing selection is reported even when
        // the map is also null.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!mPluginApp.isLassoTrail()) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.LASSO_ERROR_NO_LASSO)));
            return;
        }
        if (map == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        HostCommonAPI.getInstance().modifyLassoText(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }

            promise.resolve(lastMap);
        });
    }

    /**
     * 获取当前正在展示的页索引
     * @param promise 回调 int
     */
    @Override
    public void getCurrentPageNum(final Promise promise) {
        // The host's result is unboxed as an Integer into the int "result".
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getCurrentPageNum(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", (Integer) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 当前页面是否可以书写笔迹
     * @param promise 回调
     */
    @Override
    public void canHandwrite(final Promise promise) {
        // The answer comes from the host and is read as a Boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().canHandwrite(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 跳到指定页面
     * @param page 页索引，小于0无效
     * @param promise 回调
     */
    @Override
    public void jumpToPage(double page, final Promise promise) {
        // Negative pages resolve JUMP_ERROR. Fractional pages are truncated, so 2.9 goes to the
        // host as 2.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (page < 0) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.JUMP_ERROR)));
            return;
        }

        HostCommonAPI.getInstance().jumpToPage(mPluginApp, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 当前正在展示的文件路径
     * @param promise 回调
     */
    @Override
    public void getCurrentFilePath(final Promise promise) {
        // The host's path string is passed through unchanged.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getCurrentFilePath(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putString("result", (String) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 当前页面显示尺寸
     * @param promise 回调
     */
    @Override
    public void getPageDisplaySize(final Promise promise) {
        // The host's SizeF floats are truncated to ints, so 1404.7 becomes 1404.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getPageDisplaySize(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                SizeF size = response.getResult(SizeF.class);
                WritableMap result = Arguments.createMap();
                result.putInt("width", (int) size.getWidth());
                result.putInt("height", (int) size.getHeight());
                lastMap.putMap("result", result);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 重新加载文件
     * @param promise 回调
     */
    @Override
    public void reloadFile(final Promise promise) {
        // No arguments are needed. The host reloads the file and returns a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().reloadFile(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定文件总页数
     * @param notePath 文件路径
     * @param promise 回调
     */
    @Override
    public void getNoteTotalPageNum(String notePath, final Promise promise) {
        // The path goes to the host without a local existence check, and the page count comes back
        // as an Integer.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getNoteTotalPageNum(mPluginApp, notePath, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", (Integer) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取选中绘制的所有几何trail
     * @param promise 回调
     */
    @Override
    public void getLassoGeometries(final Promise promise) {
        // No lasso pre-check is made here. Geometries that geometry2Map turns into null are
        // skipped.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getLassoGeometries(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                WritableArray array = Arguments.createArray();
                List<Geometry> datas = (List<Geometry>) response.getResult();
                for (Geometry data : datas) {
                    WritableMap dataMap = ConvertUtils.geometry2Map(data);
                    if (dataMap == null) {
                        continue;
                    }
                    array.pushMap(dataMap);
                }
                lastMap.putArray("result", array);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 插入几何trail
     * @param map geometryData
     * @param promise 回调
     */
    @Override
    public void insertGeometry(ReadableMap map, final Promise promise) {
        // A null map is rejected locally with API_PARAMS_INVALID. Any other map goes to the host.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (map == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        HostCommonAPI.getInstance().insertGeometry(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 修改当前套索选中绘制的几何trail
     * @param map geometryParams
     * @param promise 回调
     */
    @Override
    public void modifyLassoGeometry(ReadableMap map, final Promise promise) {
        // Only a null map is checked here; no lasso pre-check is made.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (map == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        HostCommonAPI.getInstance().modifyLassoGeometry(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 清空某个图层所有笔迹
     * @param notePath 文件路径
     * @param page 指定页
     * @param layerId 指定图层
     * @param promise 回调
     */
    @Override
    public void clearLayerElements(String notePath, double page, double layerId, final Promise promise) {
        // The file is checked with FileUtils.isNote rather than with existence alone, and failure
        // reports FILE_NOT_NOTE.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isNote(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_NOTE)));
            return;
        }
        HostCommonAPI.getInstance().clearLayerElements(mPluginApp, notePath, (int) page, (int) layerId, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (Boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 清空某个note页面标记
     *
     * @param filePath 文件路径
     * @param page     指定页
     * @param promise  回调
     */
    @Override
    public void clearMarkElements(String filePath, double page, final Promise promise) {
        // The file must exist. The page is truncated before it reaches the host.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(filePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().clearMarkElements(mPluginApp, filePath, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (Boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定页面的宽高
     *
     * @param notePath 文件路径
     * @param page     指定页
     * @param promise  回调
     */
    @Override
    public void getPageSize(String notePath, double page, final Promise promise) {
        // Same conversion as getPageDisplaySize, but for a given file and page: the floats are
        // truncated to ints.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getPageSize(mPluginApp, notePath, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                SizeF size = response.getResult(SizeF.class);
                WritableMap result = Arguments.createMap();
                result.putInt("width", (int) size.getWidth());
                result.putInt("height", (int) size.getHeight());
                lastMap.putMap("result", result);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取文件机型
     *
     * @param notePath 文件路径
     * @param promise  回调
     */
    @Override
    public void getFileMachineType(String notePath, final Promise promise) {
        // The host's result is read as an Integer.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getFileMachineType(mPluginApp, notePath, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", response.getResult(Integer.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 导出文件图片
     *
     * @param map     参数
     * @param promise 回调
     */
    @Override
    public void generateNotePng(ReadableMap map, final Promise promise) {
        // The whole parameter map goes to the host unvalidated, and the reply is a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        HostCommonAPI.getInstance().generateNotePng(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取系统所有的模版数据
     *
     * @param promise 回调
     */
    @Override
    public void getNoteSystemTemplates(final Promise promise) {
        // Needs neither the plugin app nor the host. The list is built from the cached template
        // data, and the bare array is resolved without a response map.
        if (templateListCache == null) {
            templateListCache = TemplateUtils.getTemplateList();
        }

        WritableArray resultArray = Arguments.createArray();

        for (NoteTemplate templateData : templateListCache) {
            WritableMap templateMap = Arguments.createMap();
            templateMap.putString("name", templateData.getName());
            String vUri = "android.resource://" + mContext.getPackageName() + "/drawable/" + templateData.getVUri();
            templateMap.putString("vUri", vUri);
            String hUri = "android.resource://" + mContext.getPackageName() + "/drawable/" + templateData.getHUri();
            templateMap.putString("hUri", hUri);
            resultArray.pushMap(templateMap);
        }

        promise.resolve(resultArray);
    }



    /**
     * Looks up a drawable by name with any extension removed. When the resource exists, it
     * resolves the matching android.resource URI. When getIdentifier returns 0 because there is no
     * such drawable, it resolves an empty string. Exceptions reject with their text.
     */
    public void getLocalResourcePath(String name, final Promise promise) {
        try {
            String uri = "";
            int resId = mContext.getResources().getIdentifier(getResourceNameWithoutExtension(name), "drawable", mContext.getPackageName());
            if (resId != 0) {
                uri = "android.resource://" + mContext.getPackageName() + "/drawable/" + getResourceNameWithoutExtension(name);
            }
            promise.resolve(uri);
        } catch (Exception e) {
            promise.reject(e.toString());
        }
    }

    /**
     * Strips everything from the last dot, so "icon.png" becomes "icon" and "a.b.png" becomes
     * "a.b". Names without a dot, and null, are returned as given.
     */
    private String getResourceNameWithoutExtension(String name) {
        if (name != null && name.contains(".")) {
            return name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }

    /**
     * 删除指定页面
     *
     * @param notePath 文件路径
     * @param page     页面索引
     * @param promise  回调
     */
    @Override
    public void removeNotePage(String notePath, double page, final Promise promise) {
        // The note must exist. The page index is truncated and the host removes the page.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().removeNotePage(mPluginApp, notePath, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 插入一页
     *
     * @param map     参数
     * @param promise 回调
     */
    @Override
    public void insertNotePage(ReadableMap map, final Promise promise) {
        // The parameter map goes to the host unvalidated, and the reply is a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        HostCommonAPI.getInstance().insertNotePage(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 创建一个note文件
     *
     * @param map     参数
     * @param promise 回调
     */
    @Override
    public void createNote(ReadableMap map, final Promise promise) {
        // No file checks are made, since the host creates the file from the map.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().createNote(mPluginApp, map, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 生成指定页面模版图片
     *
     * @param notePath 文件路径
     * @param page     页面索引
     * @param path     保存路径
     * @param promise  回调
     */
    @Override
    public void generateNoteTemplatePng(String notePath, double page, String path, final Promise promise) {
        // The source note must exist, and the output path must pass isValidPath with a ".png"
        // suffix.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        if (!FileUtils.isValidPath(mContext, mPluginApp, path, ".png")) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }
        HostCommonAPI.getInstance().generateNoteTemplatePng(mPluginApp, notePath, (int) page, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取note文件指定页面模版
     *
     * @param notePath 文件路径
     * @param page     页面索引
     * @param promise  回调
     */
    @Override
    public void getNotePageTemplate(String notePath, double page, final Promise promise) {
        // The host returns a NoteStyle, which ConvertUtils.noteStyle2Map converts.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getNotePageTemplate(mPluginApp, notePath, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                NoteStyle noteStyle = response.getResult(NoteStyle.class);
                WritableMap res = ConvertUtils.noteStyle2Map(noteStyle);
                lastMap.putMap("result", res);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 根据note指定页码生成标记缩略图
     *
     * @param notePath  文件路径
     * @param page      页面索引
     * @param path      保存路径
     * @param sizeMap   尺寸 {width,height}
     * @param promise 回调
     */
    @Override
    public void generateMarkThumbnails(String notePath, double page, String path, ReadableMap sizeMap, final Promise promise) {
        // Same file and path checks as generateNoteTemplatePng. The size map is converted with
        // ConvertUtils.map2Size before the host call.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        if (!FileUtils.isValidPath(mContext, mPluginApp, path, ".png")) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }
        HostCommonAPI.getInstance().generateMarkThumbnails(mPluginApp, notePath, (int) page, path, ConvertUtils.map2Size(sizeMap), response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 搜索精华页
     *
     * @param path    文件路径
     * @param promise 回调
     */
    @Override
    public void searchFiveStars(String path, final Promise promise) {
        // The file must exist. Matching page numbers come back as a list and are copied into a
        // JavaScript array.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().searchFiveStars(mPluginApp, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                List<Integer> pages = (List<Integer>) response.getResult();
                WritableArray pageArr = Arguments.createArray();
                for (Integer page : pages) {
                    pageArr.pushInt(page);
                }
                lastMap.putArray("result", pageArr);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 搜索标记页
     *
     * @param path    文件路径
     * @param promise 回调
     */
    @Override
    public void getMarkPages(String path, final Promise promise) {
        // Same flow as searchFiveStars: the file must exist, and page numbers are copied in host
        // order.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getMarkPages(mPluginApp, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                List<Integer> pages = (List<Integer>) response.getResult();
                WritableArray pageArr = Arguments.createArray();
                for (Integer page : pages) {
                    pageArr.pushInt(page);
                }
                lastMap.putArray("result", pageArr);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取上次选中文本
     *
     * @param promise 回调
     */
    @Override
    public void getLastSelectedText(final Promise promise) {
        // The host's string is read with a String type hint.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getLastSelectedText(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putString("result", response.getResult(String.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取当前文档指定页的文本内容
     *
     * @param page    页数
     * @param promise 回调
     */
    @Override
    public void getCurrentDocText(double page, final Promise promise) {
        // The page is truncated to an int, and the text comes back as a string.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getCurrentDocText(mPluginApp, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putString("result", response.getResult(String.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取当前文件所有页面总页数
     *
     * @param promise 回调
     */
    @Override
    public void getCurrentTotalPages(final Promise promise) {
        // The host's result is read as an Integer.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getCurrentTotalPages(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", response.getResult(Integer.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定文件类型
     *
     * @param notePath 指定文件
     * @param promise  回调
     */
    @Override
    public void getNoteType(String notePath, final Promise promise) {
        // The file must exist, and the type comes back as an Integer.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getNoteType(mPluginApp, notePath, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", response.getResult(Integer.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获得元素总数
     *
     * @param notePath 文件路径
     * @param page     页索引
     * @param promise  回调
     */
    @Override
    public void getElementCounts(String notePath, double page, final Promise promise) {
        // The file must exist. The page is truncated and the count is read as an Integer.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        HostCommonAPI.getInstance().getElementCounts(mPluginApp, notePath, (int) page, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", response.getResult(Integer.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取页面元素id列表
     *
     * @param notePath   文件路径
     * @param position   页索引
     * @param promise  回调
     */
    @Override
    public void getElementNumList(String notePath, double position, final Promise promise) {
        // The position is truncated to a page index, and the returned numbers are copied in host
        // order.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getElementNumList(mPluginApp, notePath, (int) position, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                WritableArray array = Arguments.createArray();
                List<Integer> datas = (List<Integer>) response.getResult();
                for (Integer data : datas) {
                    array.pushInt(data);
                }
                lastMap.putArray("result", array);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获取指定元素
     *
     * @param notePath   文件路径
     * @param page       页索引
     * @param num        num
     * @param promise  回调
     */
    @Override
    public void getElement(String notePath, double page, double num, final Promise promise) {
        // Validation order: plugin app, host, file, then element number. Numbers below 1 never
        // reach the host.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(notePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        if (isInvalidElementNum((int) num)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.ELEMENT_NUM)));
            return;
        }

        HostCommonAPI.getInstance().getElement(mPluginApp, notePath, (int) page, (int) num, new RequestHostCallback() {
            @Override
            public void onResponse(PluginAPIResponse response) {
                WritableMap lastMap = ConvertUtils.response2Map(response);

                if (response.isSuccess()) {
                    String filePath = response.getResult(String.class);
                    WritableArray trailDataList = mPluginApp.readElementArrayFromFile(filePath);
                    // The host writes the element to a file. Only its first entry is returned, and
                    // an empty or unreadable file gives a null "result".
                    if (trailDataList != null && trailDataList.size() > 0) {
                        lastMap.putMap("result", trailDataList.getMap(0));
                    } else {
                        lastMap.putMap("result", null);
                    }
                }
                promise.resolve(lastMap);
            }
        });
    }

    /**
     * 获取最后一个元素
     *
     * @param promise  回调
     */
    @Override
    public void getLastElement(final Promise promise) {
        // Same file-based flow as getElement, but with no file or number to check first.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().getLastElement(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                String filePath = response.getResult(String.class);
                WritableArray trailDataList = mPluginApp.readElementArrayFromFile(filePath);
                if (trailDataList != null && trailDataList.size() > 0) {
                    lastMap.putMap("result", trailDataList.getMap(0));
                } else {
                    lastMap.putMap("result", null);
                }
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 注册事件监听
     *
     * @param id           监听id
     * @param event        事件名称
     * @param registerType 注册类型
     */
    @Override
    public void registerEventListener(double id, String event, double registerType) {
        // Forwards to registerPenUpListener whatever the event name, with no local checks. Any
        // Throwable, including one from a missing host instance, is rethrown as a RuntimeException
        // to the bridge.
        try {
            HostCommonAPI.getInstance().registerPenUpListener(mPluginApp, id, event, (int) registerType);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors registerEventListener: the id and event are forwarded, and failures are rethrown
     * unchecked.
     */
    @Override
    public void unregisterEventListener(double id, String event) {
        try {
            HostCommonAPI.getInstance().unregisterPenUpListener(mPluginApp, id, event);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 导入fiveStar的数组
     *
     * @param pointArray 数组
     * @param promise    回调
     */
    @Override
    public void insertFiveStar(ReadableArray pointArray, final Promise promise) {
        // The point array goes to the host unchanged, and the reply is a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        HostCommonAPI.getInstance().insertFiveStar(mPluginApp, pointArray, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 导入指定路径图片
     *
     * @param path    图片路径
     * @param promise 回调
     */
    @Override
    public void insertImage(String path, final Promise promise) {
        // The image file must exist locally before the host is asked to insert it.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        if (!FileUtils.isFileExists(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().insertImage(mPluginApp, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获得当前文档指定页图片
     *
     * @param position 页索引
     * @param path     保存路径
     * @param size     尺寸
     * @param type     类型
     * @param promise  回调
     */
    @Override
    public void generateCurrentDocImage(double position, String path, ReadableMap size, double type, final Promise promise) {
        // The output must be a valid ".png" path. The size map is converted and the position and
        // type are truncated to ints.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        if (!FileUtils.isValidPath(mContext, mPluginApp, path, ".png")) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }
        HostCommonAPI.getInstance().generateCurrentDocImage(mPluginApp, (int) position, path, ConvertUtils.map2Size(size), (int) type, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", (boolean) response.getResult());
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 获得当前笔的数据
     *
     * @param promise 回调
     */
    @Override
    public void getPenInfo(final Promise promise) {
        // The host returns a PenInfo, which ConvertUtils.penInfo2Map converts.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        HostCommonAPI.getInstance().getPenInfo(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                PenInfo penData = response.getResult(PenInfo.class);
                WritableMap data = ConvertUtils.penInfo2Map(penData);
                lastMap.putMap("result", data);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 手写识别
     *
     * @param array     需要识别的笔迹序列
     * @param sizeParam 当前note页面尺寸
     * @param promise   回调
     */
    @Override
    public void recognizeElements(ReadableArray array, ReadableMap sizeParam, final Promise promise) {
        // The page size map is turned into a SizeF before the element array and the size are
        // passed to the host. The recognised text comes back as a string.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        SizeF sizeF = ConvertUtils.map2Size(sizeParam);

        HostCommonAPI.getInstance().recognizeElements(mPluginApp, array, sizeF, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putString("result", response.getResult(String.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 取消手写识别
     *
     * @param promise 回调
     */
    @Override
    public void cancelRecognize(final Promise promise) {
        // Success always reports true, and the host's own result is not read.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        HostCommonAPI.getInstance().cancelRecognize(mPluginApp, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", true);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 生成套索预览图
     *
     * @param path    图片路径, 仅限于PNG/JPG/JPEG
     * @param promise 回调
     */
    @Override
    public void generateLassoPreview(String path, final Promise promise) {
        // The output path must end in one of the three listed image suffixes. The host returns a
        // LassoRegionInfo, which lassoRegion2Map converts.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        List<String> suffixList = new ArrayList<>();
        suffixList.add(".png");
        suffixList.add(".jpg");
        suffixList.add(".jpeg");

        if (!FileUtils.isValidPath(mContext, mPluginApp, path, suffixList)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }

        HostCommonAPI.getInstance().generateLassoPreview(mPluginApp, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                LassoRegionInfo lassoRegionData = response.getResult(LassoRegionInfo.class);
                WritableMap res = ConvertUtils.lassoRegion2Map(lassoRegionData);
                lastMap.putMap("result", res);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 导出指定图层trail的截图
     *
     * @param filePath  需要导出图层的note文件
     * @param page      页面索引
     * @param layerId   图层
     * @param imagePath 导出图片存放的文件路径, 仅限于PNG/JPG/JPEG
     * @param promise   回调
     */
    @Override
    public void generateLayerPreviewImage(String filePath, double page, double layerId, String imagePath, final Promise promise) {
        // The source must exist and be a note, and the image path must have one of the three
        // listed suffixes. Success always reports true.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }

        if (!FileUtils.isFileExists(filePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }

        if (!FileUtils.isNote(filePath)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_NOTE)));
            return;
        }
        List<String> suffixList = new ArrayList<>();
        suffixList.add(".png");
        suffixList.add(".jpg");
        suffixList.add(".jpeg");

        if (!FileUtils.isValidPath(mContext, mPluginApp, imagePath, suffixList)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_PATH_WRONG)));
            return;
        }
        HostCommonAPI.getInstance().generateLayerPreviewImage(mPluginApp, filePath, (int) page, (int) layerId, imagePath, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", true);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 填充指定点所在的闭合区域
     *
     * @param point     当前点位置
     * @param fillColor 填充色
     * @param promise   回调
     */
    @Override
    public void fillRegionByPoint(ReadableMap point, double fillColor, final Promise promise) {
        // The point map must contain both "x" and "y", otherwise API_PARAMS_INVALID. The fill
        // colour double is truncated to an int.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (point == null || !point.hasKey("x") || !point.hasKey("y")) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        HostCommonAPI.getInstance().fillRegionByPoint(mPluginApp, point, (int) fillColor, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }


    /**
     * 获取文件的加密类型
     *
     * @param path    文件路径
     * @param promise 回调
     */
    @Override
    public void getPathEncryptionStatus(String path, final Promise promise) {
        // The file must exist. The status comes back as an Integer.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.FILE_NOT_EXISTS)));
            return;
        }
        HostCommonAPI.getInstance().getPathEncryptionStatus(mPluginApp, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putInt("result", response.getResult(Integer.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 使用密码解锁文件访问
     *
     * @param path     想要访问的文件路径
     * @param password 解锁时使用的密码
     * @param promise  回调
     */
    @Override
    public void unlockPathWithPassword(String path, String password, final Promise promise) {
        // A missing file and an empty password both report API_PARAMS_INVALID rather than
        // FILE_NOT_EXISTS.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (!FileUtils.isFileExists(path) || TextUtils.isEmpty(password)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }
        HostCommonAPI.getInstance().unlockPathWithPassword(mPluginApp, path, password, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 锁定文件访问
     *
     * @param path    文件路径
     * @param promise 回调
     */
    @Override
    public void lockPathAccess(String path, final Promise promise) {
        // Only an empty path is rejected here. Whether the path exists is left to the host.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (TextUtils.isEmpty(path)) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }
        HostCommonAPI.getInstance().lockPathAccess(mPluginApp, path, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 根据路径打开文件
     *
     * @param path     文件路径
     * @param position 页面索引，小于-1无效
     * @param promise  回调
     */
    @Override
    public void openFile(String path, double position, final Promise promise) {
        // Positions of -1 and above pass. Anything lower, or an empty path, gives
        // API_PARAMS_INVALID.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (TextUtils.isEmpty(path) || position < -1) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }
        HostCommonAPI.getInstance().openFile(mPluginApp, path, (int) position, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 更新指定页面的trail
     *
     * @param trailArray trailList
     * @param pageIndex  页索引
     * @param layerObj   layerId: {value}
     * @param promise    回调
     */
    @Override
    public void modifyPageElements(ReadableArray trailArray, double pageIndex, ReadableMap layerObj, final Promise promise) {
        // The trail array must not be null. layerObj wraps an optional {value}, and a missing or
        // null value sends layerId as null.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (trailArray == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }
        Integer layerId = null;
        if (layerObj != null && layerObj.hasKey("value") && !layerObj.isNull("value")) {
            layerId = layerObj.getInt("value");
        }
        HostCommonAPI.getInstance().modifyPageElements(mPluginApp, trailArray, (int) pageIndex, layerId, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            // A non-null success result is a list of element numbers, copied into a JavaScript
            // array.
            if (response.isSuccess() && response.getResult() != null) {
                WritableArray numArr = Arguments.createArray();
                List<Integer> datas = (List<Integer>) response.getResult();
                for (Integer data : datas) {
                    numArr.pushInt(data);
                }
                lastMap.putArray("result", numArr);
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 添加指定trail列表到指定页面
     *
     * @param trailArray trailList
     * @param pageIndex  页索引
     * @param layerObj   layerId: {value}
     * @param promise    回调
     */
    @Override
    public void insertPageElements(ReadableArray trailArray, double pageIndex, ReadableMap layerObj, final Promise promise) {
        // Same argument handling as modifyPageElements, but the reply is a boolean.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (trailArray == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }

        Integer layerId = null;
        if (layerObj != null && layerObj.hasKey("value") && !layerObj.isNull("value")) {
            layerId = layerObj.getInt("value");
        }
        HostCommonAPI.getInstance().insertPageElements(mPluginApp, trailArray, (int) pageIndex, layerId, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 删除指定页面，指定图层的trail
     *
     * @param numsInPage trail索引数组
     * @param pageIndex  页索引
     * @param layerObj   layerId: {value}
     * @param promise    回调
     */
    @Override
    public void deletePageElements(ReadableArray numsInPage, double pageIndex, ReadableMap layerObj, final Promise promise) {
        // A null list is rejected first with API_PARAMS_INVALID. A list containing any number
        // below 1 is then rejected whole with ELEMENT_NUM.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }

        if (numsInPage == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }
        List<Integer> nums = toValidatedElementNums(numsInPage);
        if (nums == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.ELEMENT_NUM)));
            return;
        }

        // The optional layer is unwrapped the same way as in the other page-element methods.
        Integer layerId = null;
        if (layerObj != null && layerObj.hasKey("value") && !layerObj.isNull("value")) {
            layerId = layerObj.getInt("value");
        }
        HostCommonAPI.getInstance().deletePageElements(mPluginApp, nums, (int) pageIndex, layerId, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess()) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }

    /**
     * 先删除指定页面中的trail，再插入新的trail
     *
     * @param deleteNumList 删除的trail索引数组
     * @param trailArray    需要插入的trail列表
     * @param pageIndex     pageIndex
     * @param layerObj      layerId: {value}
     * @param promise       回调
     */
    @Override
    public void batchUpdatePageElements(ReadableArray deleteNumList, ReadableArray trailArray, double pageIndex, ReadableMap layerObj, final Promise promise) {
        // Both lists are required. The delete numbers are validated as a whole before the host
        // deletes them and then inserts the new trails, in the order the host applies.
        if (mPluginApp == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.PLUGIN_APP_NULL)));
            return;
        }
        if (HostCommonAPI.getInstance() == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.HOST_API_NO_INIT)));
            return;
        }
        if (deleteNumList == null || trailArray == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID)));
            return;
        }
        // One invalid number rejects the entire batch, so neither the delete nor the insert is
        // attempted.
        List<Integer> nums = toValidatedElementNums(deleteNumList);
        if (nums == null) {
            promise.resolve(ConvertUtils.response2Map(new PluginAPIResponse(PluginAPIError.ELEMENT_NUM)));
            return;
        }

        Integer layerId = null;
        if (layerObj != null && layerObj.hasKey("value") && !layerObj.isNull("value")) {
            layerId = layerObj.getInt("value");
        }

        HostCommonAPI.getInstance().batchUpdatePageElements(mPluginApp, nums, trailArray, (int) pageIndex, layerId, response -> {
            WritableMap lastMap = ConvertUtils.response2Map(response);
            if (response.isSuccess() && response.getResult() != null) {
                lastMap.putBoolean("result", response.getResult(Boolean.class));
            }
            promise.resolve(lastMap);
        });
    }
}
