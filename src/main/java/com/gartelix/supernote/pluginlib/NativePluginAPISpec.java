/*
 * The base of the plugin API module that JavaScript knows as "NativePluginAPI" (CommAPIModule): it
 * declares every method that JavaScript may call on it, each marked @ReactMethod, in the form
 * CommAPIModule implements. Numbers from JavaScript arrive as doubles; methods without a Promise
 * give no answer.
 */
package com.gartelix.supernote.pluginlib;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public abstract class NativePluginAPISpec extends ReactContextBaseJavaModule {
    /**
     * JavaScript and Start's context.getNativeModule both look the module up under this name, as
     * in the line "NativePluginAPI.getLassoRect []".
     */
    public static final String NAME = "NativePluginAPI";

    /**
     * The context goes to ReactContextBaseJavaModule, which keeps it for the implementing module.
     */
    public NativePluginAPISpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returning the constant means a lookup by NAME finds this module.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * type is a double because JavaScript numbers cross the bridge that way. Start also passes
     * every JSON number as a Double and narrows only int parameters, and this interface has none.
     */
    @ReactMethod
    public abstract void createElement(double type, Promise promise);

    /**
     * There is no Promise, so JavaScript gets no answer. uuid is the key that element maps carry
     * so PluginAppAPI.map2Trail can find their cached Element.
     */
    @ReactMethod
    public abstract void recycleElement(String uuid);

    /**
     * Like recycleElement, this takes no data, gives no answer and has no HostCommonAPI
     * counterpart.
     */
    @ReactMethod
    public abstract void clearElementCache();

    @ReactMethod
    public abstract void getCacheElement(String uuid, Promise promise);

    /**
     * The bridge call carries seven values, six from JavaScript plus the Promise. A Start line for
     * it therefore lists six JSON values, with the three arrays arriving as WritableArray built by
     * toBridge.
     */
    @ReactMethod
    public abstract void opElementPointData(String uuid, double type, double opType, ReadableArray index, ReadableArray subIndex, ReadableArray pointsArray, Promise promise);

    @ReactMethod
    public abstract void saveStickerByLasso(String path, Promise promise);

    /**
     * The host answers with a non-null android.graphics.Rect, of which only width and height reach
     * JavaScript.
     */
    @ReactMethod
    public abstract void getStickerSize(String path, Promise promise);

    /**
     * The size map reaches HostCommonAPI.generateStickerThumbnail as given, without conversion.
     */
    @ReactMethod
    public abstract void generateStickerThumbnail(String stickerPath, String thumbPath, ReadableMap size, Promise promise);

    @ReactMethod
    public abstract void insertSticker(String path, Promise promise);

    @ReactMethod
    public abstract void convertElement2Sticker(ReadableMap map, Promise promise);

    /**
     * The host method takes an int state in the range 0..3, so the double must hold a whole number
     * there.
     */
    @ReactMethod
    public abstract void setLassoBoxState(double hideLassoBtnShow, Promise promise);

    @ReactMethod
    public abstract void getLassoRect(Promise promise);

    /**
     * rotationDegree arrives as a map here, while HostCommonAPI.resizeLassoRect takes an Integer
     * and skips rotating when it is null.
     */
    @ReactMethod
    public abstract void resizeLassoRect(ReadableMap rect, ReadableMap rotationDegree, Promise promise);

    @ReactMethod
    public abstract void lassoElements(ReadableMap rect, Promise promise);

    /**
     * The host takes an int flip type, either 1 or 2.
     */
    @ReactMethod
    public abstract void flipLassoElements(double flipType, Promise promise);

    @ReactMethod
    public abstract void saveCurrentNote(Promise promise);

    /**
     * The host answers with the path of a temporary file written by FileUtils.saveTrailsAsTemp,
     * not with the elements themselves.
     */
    @ReactMethod
    public abstract void getElements(double page, String notePath, Promise promise);

    @ReactMethod
    public abstract void replaceElements(String notePath, double page, ReadableArray elements, Promise promise);

    @ReactMethod
    public abstract void insertElements(String notePath, double page, ReadableArray elements, Promise promise);

    @ReactMethod
    public abstract void modifyElements(String notePath, double page, ReadableArray elements, Promise promise);

    /**
     * numsInPage corresponds to the host's List<Integer>, and each number is 1 or more because
     * element numbers within a page count from 1.
     */
    @ReactMethod
    public abstract void deleteElements(String notePath, double page, ReadableArray numsInPage, Promise promise);

    /**
     * As with getElements, the host returns a file path, which
     * PluginAppAPI.readElementArrayFromFile reads back.
     */
    @ReactMethod
    public abstract void getLassoElements(Promise promise);

    @ReactMethod
    public abstract void getLassoElementTypeCounts(Promise promise);

    @ReactMethod
    public abstract void deleteLassoElements(Promise promise);

    /**
     * A null host result leaves the answer without a "result" entry.
     */
    @ReactMethod
    public abstract void getLayers(String notePath, double page, Promise promise);

    @ReactMethod
    public abstract void modifyLayers(String notePath, double page, ReadableArray layers, Promise promise);

    @ReactMethod
    public abstract void insertLayer(String notePath, double page, ReadableMap layer, Promise promise);

    @ReactMethod
    public abstract void deleteLayers(String notePath, double page, ReadableArray layerIds, Promise promise);

    @ReactMethod
    public abstract void sortLayers(String notePath, double page, ReadableArray layerIds, Promise promise);

    @ReactMethod
    public abstract void getLassoLinks(Promise promise);

    @ReactMethod
    public abstract void setLassoStrokeLink(ReadableMap paramsMap, Promise promise);

    @ReactMethod
    public abstract void insertTextLink(ReadableMap link, Promise promise);

    @ReactMethod
    public abstract void modifyLassoLink(ReadableMap link, Promise promise);

    @ReactMethod
    public abstract void setLassoTitle(ReadableMap titleParams, Promise promise);

    /**
     * pageList corresponds to the host's List<Integer>, and a null host result means no "result"
     * entry.
     */
    @ReactMethod
    public abstract void getTitles(String notePath, ReadableArray pageList, Promise promise);

    @ReactMethod
    public abstract void getLassoTitles(Promise promise);

    @ReactMethod
    public abstract void modifyLassoTitle(ReadableMap titleParams, Promise promise);

    @ReactMethod
    public abstract void getKeyWords(String notePath, ReadableArray pageList, Promise promise);

    @ReactMethod
    public abstract void insertKeyWord(String notePath, double page, String keyWord, Promise promise);

    @ReactMethod
    public abstract void deleteKeyWord(String notePath, double page, double index, Promise promise);

    @ReactMethod
    public abstract void getLassoText(Promise promise);

    @ReactMethod
    public abstract void insertText(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void modifyLassoText(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void getCurrentPageNum(Promise promise);

    @ReactMethod
    public abstract void canHandwrite(Promise promise);

    @ReactMethod
    public abstract void jumpToPage(double page, Promise promise);

    @ReactMethod
    public abstract void getCurrentFilePath(Promise promise);

    /**
     * The host gives a non-null android.util.SizeF.
     */
    @ReactMethod
    public abstract void getPageDisplaySize(Promise promise);

    @ReactMethod
    public abstract void reloadFile(Promise promise);

    @ReactMethod
    public abstract void getNoteTotalPageNum(String notePath, Promise promise);

    @ReactMethod
    public abstract void getLassoGeometries(Promise promise);

    @ReactMethod
    public abstract void insertGeometry(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void modifyLassoGeometry(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void clearLayerElements(String notePath, double page, double layerId, Promise promise);

    @ReactMethod
    public abstract void clearMarkElements(String filePath, double page, Promise promise);

    /**
     * The host answers with a non-null SizeF for that page of the note.
     */
    @ReactMethod
    public abstract void getPageSize(String notePath, double page, Promise promise);

    @ReactMethod
    public abstract void getFileMachineType(String notePath, Promise promise);

    @ReactMethod
    public abstract void generateNotePng(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void getNoteSystemTemplates(Promise promise);

    @ReactMethod
    public abstract void removeNotePage(String notePath, double page, Promise promise);

    @ReactMethod
    public abstract void insertNotePage(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void createNote(ReadableMap map, Promise promise);

    @ReactMethod
    public abstract void generateNoteTemplatePng(String notePath, double page, String path, Promise promise);

    @ReactMethod
    public abstract void getNotePageTemplate(String notePath, double page, Promise promise);

    /**
     * sizeMap corresponds to the SizeF that HostCommonAPI.generateMarkThumbnails takes, and page
     * narrows to int.
     */
    @ReactMethod
    public abstract void generateMarkThumbnails(String notePath, double page, String path, ReadableMap sizeMap, Promise promise);

    @ReactMethod
    public abstract void searchFiveStars(String path, Promise promise);

    @ReactMethod
    public abstract void getMarkPages(String path, Promise promise);

    @ReactMethod
    public abstract void getLastSelectedText(Promise promise);

    @ReactMethod
    public abstract void getCurrentDocText(double page, Promise promise);

    @ReactMethod
    public abstract void getCurrentTotalPages(Promise promise);

    @ReactMethod
    public abstract void getNoteType(String notePath, Promise promise);

    @ReactMethod
    public abstract void getElementCounts(String notePath, double page, Promise promise);

    /**
     * position is the page that the host's getElementNumList takes as an int; its answer is a
     * non-null list of numbers.
     */
    @ReactMethod
    public abstract void getElementNumList(String notePath, double position, Promise promise);

    /**
     * num counts from 1 within the page. For example, num 1.0 narrows to int 1, the page's first
     * element, which the host writes alone to a temporary file.
     */
    @ReactMethod
    public abstract void getElement(String notePath, double page, double num, Promise promise);

    @ReactMethod
    public abstract void getLastElement(Promise promise);

    /**
     * There is no Promise because the host's registerPenUpListener gives no answer. id stays a
     * double on both sides, while registerType narrows to int.
     */
    @ReactMethod
    public abstract void registerEventListener(double id, String event, double registerType);

    /**
     * As with registration, id stays a double and nothing is answered.
     */
    @ReactMethod
    public abstract void unregisterEventListener(double id, String event);

    @ReactMethod
    public abstract void insertFiveStar(ReadableArray pointArray, Promise promise);

    @ReactMethod
    public abstract void insertImage(String path, Promise promise);

    /**
     * size arrives as a map but the host takes a SizeF, and both position and type narrow to int.
     */
    @ReactMethod
    public abstract void generateCurrentDocImage(double position, String path, ReadableMap size, double type, Promise promise);

    @ReactMethod
    public abstract void getPenInfo(Promise promise);

    /**
     * sizeParam likewise corresponds to a SizeF, and the host's answer is the recognised text as a
     * String.
     */
    @ReactMethod
    public abstract void recognizeElements(ReadableArray array, ReadableMap sizeParam, Promise promise);

    /**
     * The host's result is not read, so success is reported as true.
     */
    @ReactMethod
    public abstract void cancelRecognize(Promise promise);

    @ReactMethod
    public abstract void generateLassoPreview(String path, Promise promise);

    /**
     * The host's result is not read here either, so success is reported as true.
     */
    @ReactMethod
    public abstract void generateLayerPreviewImage(String filePath, double page, double layerId, String imagePath, Promise promise);

    @ReactMethod
    public abstract void fillRegionByPoint(ReadableMap point, double fillColor, Promise promise);

    @ReactMethod
    public abstract void getPathEncryptionStatus(String path, Promise promise);

    @ReactMethod
    public abstract void unlockPathWithPassword(String path, String password, Promise promise);

    @ReactMethod
    public abstract void lockPathAccess(String path, Promise promise);

    /**
     * A position of -1 lets the host choose the page to open.
     */
    @ReactMethod
    public abstract void openFile(String path, double position, Promise promise);

    /**
     * layerObj corresponds to the host's Integer layerId, where null means any layer. A null host
     * result leaves "result" out.
     */
    @ReactMethod
    public abstract void modifyPageElements(ReadableArray trailArray, double pageIndex, ReadableMap layerObj, Promise promise);

    @ReactMethod
    public abstract void insertPageElements(ReadableArray trailArray, double pageIndex, ReadableMap layerObj, Promise promise);

    @ReactMethod
    public abstract void deletePageElements(ReadableArray numsInPage, double pageIndex, ReadableMap layerObj, Promise promise);

    @ReactMethod
    public abstract void batchUpdatePageElements(ReadableArray deleteNumList, ReadableArray trailArray, double pageIndex, ReadableMap layerObj, Promise promise);

    @ReactMethod
    public abstract void getLocalResourcePath(String name, Promise promise);
}
