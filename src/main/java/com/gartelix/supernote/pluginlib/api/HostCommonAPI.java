/*
 * The calls that the plugin library makes on the note app that loads the plugin (the host). The
 * host subclasses this class and hands its instance in with setInstance; until then getInstance
 * returns null and CommAPIModule answers HOST_API_NO_INIT. Every call but the two pen-up listener
 * calls answers through its RequestHostCallback, exactly once, with a PluginAPIResponse: on
 * success setSuccess(true) and a result of the type each method names below (CommAPIModule casts
 * getResult() to it); on failure new PluginAPIResponse(error). Pages are indexes and element
 * numbers within a page count from 1. Element maps that JavaScript hands back carry a "uuid", by
 * which PluginAppAPI.map2Trail finds the cached Element.
 */
package com.gartelix.supernote.pluginlib.api;

import android.util.SizeF;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.gartelix.supernote.pluginlib.callback.RequestHostCallback;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;

import java.util.List;

public abstract class HostCommonAPI {

    /**
     * The host's instance, or null before the host hands one in.
     */
    private static HostCommonAPI sInstance;

    public static HostCommonAPI getInstance() {
        return sInstance;
    }

    /**
     * Called by the host once it is ready; null takes the instance away again.
     */
    public static void setInstance(HostCommonAPI instance) {
        sInstance = instance;
    }

    /**
     * Saves the lassoed elements as a sticker file at path. Result: Boolean.
     */
    public abstract void saveStickerByLasso(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * The bounds of the sticker at path; only width and height reach JavaScript. Result:
     * android.graphics.Rect (non-null).
     */
    public abstract void getStickerSize(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * Writes a thumbnail of the sticker to thumbPath; size is the {width, height} map from
     * JavaScript as given. Result: Boolean.
     */
    public abstract void generateStickerThumbnail(PluginAppAPI pluginApp, String stickerPath, String thumbPath, ReadableMap size, RequestHostCallback callback);

    /**
     * Inserts the sticker file into the current page. Result: Boolean.
     */
    public abstract void insertSticker(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * Turns the element of the map into a sticker. Result: Boolean.
     */
    public abstract void convertElement2Sticker(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * Sets the lasso box state (0..3). Result: Boolean.
     */
    public abstract void setLassoBoxState(PluginAppAPI pluginApp, int state, RequestHostCallback callback);

    /**
     * The lasso box. Result: android.graphics.Rect (converted by ConvertUtils.rect2Map).
     */
    public abstract void getLassoRect(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Moves and resizes the lasso box to rect ({left, top, right, bottom}) and, when
     * rotationDegree is not null, rotates it. Result: Boolean.
     */
    public abstract void resizeLassoRect(PluginAppAPI pluginApp, ReadableMap rect, Integer rotationDegree, RequestHostCallback callback);

    /**
     * Lassoes the elements of the current page inside rect ({left, top, right, bottom}); the host
     * then calls pluginApp.setLassoTrail(true) when something is selected. Result: Boolean.
     */
    public abstract void lassoElements(PluginAppAPI pluginApp, ReadableMap rect, RequestHostCallback callback);

    /**
     * Flips the lassoed elements (1 or 2). Result: Boolean.
     */
    public abstract void flipLassoElements(PluginAppAPI pluginApp, int flipType, RequestHostCallback callback);

    /**
     * The lassoed elements, written with FileUtils.saveTrailsAsTemp. Result: String, the path of
     * that file (read by PluginAppAPI.readElementArrayFromFile).
     */
    public abstract void getLassoElements(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * How many lassoed elements there are of each kind. Result: LassoTrailTypeNum.
     */
    public abstract void getLassoElementTypeCounts(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Deletes the lassoed elements. Result: Boolean.
     */
    public abstract void deleteLassoElements(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Writes a preview image of the lasso selection to path. Result: LassoRegionInfo.
     */
    public abstract void generateLassoPreview(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * All elements of the page, written with FileUtils.saveTrailsAsTemp. Result: String, the path
     * of that file.
     */
    public abstract void getElements(PluginAppAPI pluginApp, int page, String notePath, RequestHostCallback callback);

    /**
     * The element numbered num (from 1) on the page, written alone with
     * FileUtils.saveTrailsAsTemp. Result: String, the path of that file.
     */
    public abstract void getElement(PluginAppAPI pluginApp, String notePath, int page, int num, RequestHostCallback callback);

    /**
     * The last element written in the open document, written alone with
     * FileUtils.saveTrailsAsTemp. Result: String, the path of that file.
     */
    public abstract void getLastElement(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * How many elements the page has. Result: Integer.
     */
    public abstract void getElementCounts(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback);

    /**
     * The element numbers of the page. Result: List&lt;Integer&gt; (non-null).
     */
    public abstract void getElementNumList(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback);

    /**
     * Replaces all elements of the page with the given element maps. Result: Boolean.
     */
    public abstract void replaceElements(PluginAppAPI pluginApp, String notePath, int page, ReadableArray elements, RequestHostCallback callback);

    /**
     * Adds the given element maps to the page. Result: Boolean.
     */
    public abstract void insertElements(PluginAppAPI pluginApp, String notePath, int page, ReadableArray elements, RequestHostCallback callback);

    /**
     * Updates the page's elements that the maps name (the cached element of each map, found with
     * PluginAppAPI.map2Trail, by its trailNumInPage). Result: List&lt;Integer&gt; (non-null), the
     * numbers of the elements changed.
     */
    public abstract void modifyElements(PluginAppAPI pluginApp, String notePath, int page, ReadableArray elements, RequestHostCallback callback);

    /**
     * Deletes the elements numbered nums (each 1 or more) from the page. Result: Boolean.
     */
    public abstract void deleteElements(PluginAppAPI pluginApp, String notePath, int page, List<Integer> nums, RequestHostCallback callback);

    /**
     * Adds the element maps to the page, on layerId or, when null, on the current layer. Result:
     * Boolean.
     */
    public abstract void insertPageElements(PluginAppAPI pluginApp, ReadableArray trailArray, int pageIndex, Integer layerId, RequestHostCallback callback);

    /**
     * Updates the page's elements that the maps name, on layerId or, when null, on any layer.
     * Result: List&lt;Integer&gt; of the numbers changed, or null (no "result" then).
     */
    public abstract void modifyPageElements(PluginAppAPI pluginApp, ReadableArray trailArray, int pageIndex, Integer layerId, RequestHostCallback callback);

    /**
     * Deletes the elements numbered nums from the page, on layerId or, when null, on any layer.
     * Result: Boolean.
     */
    public abstract void deletePageElements(PluginAppAPI pluginApp, List<Integer> nums, int pageIndex, Integer layerId, RequestHostCallback callback);

    /**
     * Deletes the elements numbered deleteNums, then adds the element maps, on one page. Result:
     * Boolean, or null (no "result" then).
     */
    public abstract void batchUpdatePageElements(PluginAppAPI pluginApp, List<Integer> deleteNums, ReadableArray trailArray, int pageIndex, Integer layerId, RequestHostCallback callback);

    /**
     * The layers of the page. Result: List&lt;Layer&gt;, or null (no "result" then).
     */
    public abstract void getLayers(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback);

    /**
     * Adds a layer given as a layer map. Result: Boolean, or null (no "result" then).
     */
    public abstract void insertLayer(PluginAppAPI pluginApp, String notePath, int page, ReadableMap layer, RequestHostCallback callback);

    /**
     * Updates the layers that the layer maps name. Result: List&lt;Integer&gt; of the layer ids
     * changed, or null (no "result" then).
     */
    public abstract void modifyLayers(PluginAppAPI pluginApp, String notePath, int page, ReadableArray layers, RequestHostCallback callback);

    /**
     * Deletes the layers with the given ids. Result: Boolean, or null (no "result" then).
     */
    public abstract void deleteLayers(PluginAppAPI pluginApp, String notePath, int page, ReadableArray layerIds, RequestHostCallback callback);

    /**
     * Puts the page's layers in the order of layerIds. Result: Boolean, or null (no "result"
     * then).
     */
    public abstract void sortLayers(PluginAppAPI pluginApp, String notePath, int page, ReadableArray layerIds, RequestHostCallback callback);

    /**
     * Deletes every element on the layer of the page. Result: Boolean.
     */
    public abstract void clearLayerElements(PluginAppAPI pluginApp, String notePath, int page, int layerId, RequestHostCallback callback);

    /**
     * Writes an image of the layer's elements to imagePath. Result: not read (success is
     * reported as true).
     */
    public abstract void generateLayerPreviewImage(PluginAppAPI pluginApp, String filePath, int page, int layerId, String imagePath, RequestHostCallback callback);

    /**
     * Inserts a text link given as a link map. Result: Integer.
     */
    public abstract void insertTextLink(PluginAppAPI pluginApp, ReadableMap link, RequestHostCallback callback);

    /**
     * Makes the lassoed strokes a link given by the parameter map. Result: Integer.
     */
    public abstract void setLassoStrokeLink(PluginAppAPI pluginApp, ReadableMap params, RequestHostCallback callback);

    /**
     * The links among the lassoed elements. Result: List&lt;Link&gt; (non-null).
     */
    public abstract void getLassoLinks(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Changes the lassoed link to the link map. Result: Boolean.
     */
    public abstract void modifyLassoLink(PluginAppAPI pluginApp, ReadableMap link, RequestHostCallback callback);

    /**
     * Makes the lassoed strokes a title given by the title map. Result: Boolean.
     */
    public abstract void setLassoTitle(PluginAppAPI pluginApp, ReadableMap titleParams, RequestHostCallback callback);

    /**
     * The titles on the listed pages. Result: List&lt;Title&gt;, or null (no "result" then).
     */
    public abstract void getTitles(PluginAppAPI pluginApp, String notePath, List<Integer> pageList, RequestHostCallback callback);

    /**
     * The titles among the lassoed elements. Result: List&lt;Title&gt;, or null ("result" null).
     */
    public abstract void getLassoTitles(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Changes the lassoed title to the title map. Result: Boolean.
     */
    public abstract void modifyLassoTitle(PluginAppAPI pluginApp, ReadableMap titleParams, RequestHostCallback callback);

    /**
     * Adds a keyword to the page. Result: Boolean.
     */
    public abstract void insertKeyWord(PluginAppAPI pluginApp, String notePath, int page, String keyWord, RequestHostCallback callback);

    /**
     * The keywords on the listed pages. Result: List&lt;KeyWord&gt;, or null (no "result" then).
     */
    public abstract void getKeyWords(PluginAppAPI pluginApp, String notePath, List<Integer> pageList, RequestHostCallback callback);

    /**
     * Deletes the keyword at index among the page's keywords. Result: Boolean.
     */
    public abstract void deleteKeyWord(PluginAppAPI pluginApp, String notePath, int page, int index, RequestHostCallback callback);

    /**
     * Inserts a text box given as a text box map. Result: Boolean.
     */
    public abstract void insertText(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * The text boxes among the lassoed elements. Result: List&lt;TextBox&gt;, or null (no
     * "result" then).
     */
    public abstract void getLassoText(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Changes the lassoed text box to the text box map. Result: Boolean.
     */
    public abstract void modifyLassoText(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * Inserts a geometry given as a geometry map. Result: Boolean.
     */
    public abstract void insertGeometry(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * The geometries among the lassoed elements. Result: List&lt;Geometry&gt; (non-null).
     */
    public abstract void getLassoGeometries(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Changes the lassoed geometry to the geometry map. Result: Boolean.
     */
    public abstract void modifyLassoGeometry(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * Opens the file at the page position (-1: the page the host chooses). Result: Boolean.
     */
    public abstract void openFile(PluginAppAPI pluginApp, String path, int position, RequestHostCallback callback);

    /**
     * The path of the open document. Result: String.
     */
    public abstract void getCurrentFilePath(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * The page shown. Result: Integer (non-null).
     */
    public abstract void getCurrentPageNum(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Shows the page. Result: Boolean.
     */
    public abstract void jumpToPage(PluginAppAPI pluginApp, int page, RequestHostCallback callback);

    /**
     * How many pages the open document has. Result: Integer (non-null).
     */
    public abstract void getCurrentTotalPages(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Whether the page shown can be written on. Result: Boolean.
     */
    public abstract void canHandwrite(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * The size the page is shown at. Result: android.util.SizeF (non-null).
     */
    public abstract void getPageDisplaySize(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Saves the open note. Result: Boolean.
     */
    public abstract void saveCurrentNote(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Reloads the open document from its file. Result: Boolean.
     */
    public abstract void reloadFile(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * The text last selected in the open document. Result: String.
     */
    public abstract void getLastSelectedText(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * The text of the page of the open document. Result: String.
     */
    public abstract void getCurrentDocText(PluginAppAPI pluginApp, int page, RequestHostCallback callback);

    /**
     * Creates a note file from the parameter map. Result: Boolean.
     */
    public abstract void createNote(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * Inserts a page as the parameter map says. Result: Boolean.
     */
    public abstract void insertNotePage(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * Removes the page. Result: Boolean.
     */
    public abstract void removeNotePage(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback);

    /**
     * How many pages the note has. Result: Integer (non-null).
     */
    public abstract void getNoteTotalPageNum(PluginAppAPI pluginApp, String notePath, RequestHostCallback callback);

    /**
     * The size of the page. Result: android.util.SizeF (non-null).
     */
    public abstract void getPageSize(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback);

    /**
     * The machine type the note was made for. Result: Integer (non-null).
     */
    public abstract void getFileMachineType(PluginAppAPI pluginApp, String notePath, RequestHostCallback callback);

    /**
     * The note's type. Result: Integer (non-null).
     */
    public abstract void getNoteType(PluginAppAPI pluginApp, String notePath, RequestHostCallback callback);

    /**
     * The template of the page. Result: NoteStyle.
     */
    public abstract void getNotePageTemplate(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback);

    /**
     * Writes images of note pages as the parameter map says. Result: Boolean.
     */
    public abstract void generateNotePng(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback);

    /**
     * Writes an image of the page's template to path. Result: Boolean.
     */
    public abstract void generateNoteTemplatePng(PluginAppAPI pluginApp, String notePath, int page, String path, RequestHostCallback callback);

    /**
     * Writes an image of the page of the open document, at size, to path. Result: Boolean.
     */
    public abstract void generateCurrentDocImage(PluginAppAPI pluginApp, int position, String path, SizeF size, int type, RequestHostCallback callback);

    /**
     * Inserts the image file into the page shown. Result: Boolean.
     */
    public abstract void insertImage(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * Inserts a five-star mark drawn through the points ({x, y} maps). Result: Boolean.
     */
    public abstract void insertFiveStar(PluginAppAPI pluginApp, ReadableArray pointArray, RequestHostCallback callback);

    /**
     * The pages of the note that hold a five-star mark. Result: List&lt;Integer&gt; (non-null).
     */
    public abstract void searchFiveStars(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * The pages of the file that hold marks. Result: List&lt;Integer&gt; (non-null).
     */
    public abstract void getMarkPages(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * Deletes the marks of the page. Result: Boolean.
     */
    public abstract void clearMarkElements(PluginAppAPI pluginApp, String filePath, int page, RequestHostCallback callback);

    /**
     * Writes a thumbnail of the page's marks, at size, to path. Result: Boolean.
     */
    public abstract void generateMarkThumbnails(PluginAppAPI pluginApp, String notePath, int page, String path, SizeF size, RequestHostCallback callback);

    /**
     * Starts sending the event to the listener id. No answer.
     */
    public abstract void registerPenUpListener(PluginAppAPI pluginApp, double id, String event, int registerType);

    /**
     * Stops sending the event to the listener id. No answer.
     */
    public abstract void unregisterPenUpListener(PluginAppAPI pluginApp, double id, String event);

    /**
     * The pen chosen. Result: PenInfo.
     */
    public abstract void getPenInfo(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Recognises the handwriting of the element maps on a page of the given size. Result: String.
     */
    public abstract void recognizeElements(PluginAppAPI pluginApp, ReadableArray array, SizeF size, RequestHostCallback callback);

    /**
     * Cancels a running recognition. Result: not read (success is reported as true).
     */
    public abstract void cancelRecognize(PluginAppAPI pluginApp, RequestHostCallback callback);

    /**
     * Fills the closed region around point ({x, y}) of the page shown with fillColor. Result:
     * Boolean.
     */
    public abstract void fillRegionByPoint(PluginAppAPI pluginApp, ReadableMap point, int fillColor, RequestHostCallback callback);

    /**
     * The encryption status of the path. Result: Integer (non-null).
     */
    public abstract void getPathEncryptionStatus(PluginAppAPI pluginApp, String path, RequestHostCallback callback);

    /**
     * Unlocks the path with the password. Result: Boolean.
     */
    public abstract void unlockPathWithPassword(PluginAppAPI pluginApp, String path, String password, RequestHostCallback callback);

    /**
     * Locks the path again. Result: Boolean.
     */
    public abstract void lockPathAccess(PluginAppAPI pluginApp, String path, RequestHostCallback callback);
}
