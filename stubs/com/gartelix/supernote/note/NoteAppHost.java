/*
 * Stand-in for the note app that loads plugins (the host), which cannot be had here. It extends
 * HostCommonAPI and implements every host call, answering each from the notes it keeps in memory
 * and the call's arguments (no fixed answers), once, through the callback: a success with the
 * result type that HostCommonAPI names and CommAPIModule casts to, or new PluginAPIResponse(error).
 * It never throws at the caller: a map value of the wrong type answers API_PARAMS_INVALID. It is
 * handed in as the note app would, before the plugin calls:
 *
 *     HostCommonAPI.setInstance(new NoteAppHost(context));
 *
 * (context: the app's Context; FileUtils.isValidPath's storage queries and the template drawables
 * use it.) PlainPageRenderer, beside it, draws its images.
 *
 * What it keeps: notes by absolute path; per note its pages, page size, machine type and note
 * type; per page its elements in page order (numbered from 1 by trailNumInPage, renumbered after
 * every insert and delete; each carries its page and layer), its layers (layer 0, the main layer,
 * always exists; exactly one is current), its template, keywords, five-star marks and inserted
 * images; the open note and the page shown; the lasso (its elements, box, box state, rotation);
 * the pen; the event listeners; path passwords. Elements stored in a page are copies with UUIDs of
 * their own. What it does not do: no handwriting is read (see recognizeElements), nothing is shown
 * on a screen, no events are sent to the listeners it keeps, pictures are not copied into notes.
 *
 * On disk: createNote writes the note file at its path (so FileUtils.isFileExists and isNote pass;
 * under Robolectric use the plugin directory, that is the app's files directory, or
 * Environment.getExternalStorageDirectory() + "/Note/" etc.; /sdcard/ is a real path of the
 * machine). The file is the line NOTE_MAGIC followed by a marshalled Parcel of the whole note; a
 * path naming a note not in memory is read from it, so notes outlive a NoteAppHost. Changes to a
 * note that is not open are written at once; the open note's wait in memory for saveCurrentNote,
 * and reloadFile reads the file back, dropping them. Opening another note writes the one open
 * before. Element lists are answered as files written with FileUtils.saveTrailsAsTemp in
 * <plugin path>/cache/trails-N.tmp (a new N each time), which CommAPIModule reads with
 * PluginAppAPI.readElementArrayFromFile. Stickers are files in that same form at their path.
 *
 * Errors: a note path naming no file answers FILE_NOT_EXISTS, a file that is no note of this
 * stand-in FILE_NOT_NOTE, a locked path FILE_PATH_WRONG; a page, layer or keyword index not in the
 * note API_PARAMS_INVALID; an element number not on the page (or, with a layer, not on that
 * layer) ELEMENT_NUM; jumpToPage to no page JUMP_ERROR; a lasso call without a lasso (or, for
 * setLassoTitle and setLassoStrokeLink, without a lassoed stroke) LASSO_ERROR_NO_LASSO; a call on
 * the open document with none open FILE_NOT_EXISTS; an output path that FileUtils.isValidPath
 * refuses FILE_PATH_WRONG; a sticker or image file of another kind FILE_TYPE_WRONG; a missing or
 * bad map value API_PARAMS_INVALID. Boolean results are false when nothing was there to act on
 * (modifyLasso* with no element of the kind lassoed, lassoElements selecting nothing,
 * fillRegionByPoint with no region) or an image/note file could not be written.
 *
 * Maps it reads (absent keys take the default named; other keys are ignored):
 * - element maps (the arrays of insert/replace/modify/batch calls, convertElement2Sticker,
 *   recognizeElements): "uuid" names the cached element (PluginAppAPI.map2Trail; an unknown one
 *   is API_PARAMS_INVALID), whose copy is taken with the map's non-null "type", "layerNum",
 *   "stroke" {penType, penColor, penWidth}, "title", "textBox", "link", "geometry" (the maps
 *   below) laid over it; point arrays come from the cached element. modifyElements and
 *   modifyPageElements change the element numbered by the map's "trailNumInPage" (else the cached
 *   element's), keeping its UUID and place; numbers of no element are skipped.
 * - rect: "left", "top", "right", "bottom" (right >= left, bottom >= top).
 * - createNote: "notePath" (required: a ".note" path that isValidPath accepts and no file holds),
 *   "template" (a system template name of TemplateUtils, or an image file's path for a custom
 *   template; default "white"), "pageCount" (1..MAX_PAGES, default 1), "isHorizontal" (default
 *   false; pages are PAGE_WIDTH x PAGE_HEIGHT, swapped when horizontal), "noteType" and
 *   "machineType" (default 0).
 * - insertNotePage: "notePath" (required), "page" (the index the new page takes, 0..page count,
 *   default the end), "template" (default the page before's). removeNotePage keeps one page.
 * - insertLayer: "layerId" (an unused id >= 1, default the next free), "name" (default
 *   "Layer <id>"), "isVisible" (default true), "isCurrent" (default false); it goes on top.
 *   modifyLayers: maps with "layerId" (required) and any of "name", "isVisible", "isCurrent"
 *   (false on the current layer makes layer 0 current); result the ids changed. sortLayers takes
 *   every layer id of the page once, bottom first; deleteLayers refuses layer 0 and deletes the
 *   layers' elements. Element calls with no layer put new elements on the current layer.
 * - generateNotePng: "notePath", "page", "pngPath" (all required); the page with its template,
 *   images, visible layers and marks, at the page size.
 * - link (insertTextLink, modifyLassoLink, setLassoStrokeLink's params): "linkType", "destPath",
 *   "destPage", "style", "rect" (required by insertTextLink; setLassoStrokeLink uses the lassoed
 *   strokes' box). insertTextLink and setLassoStrokeLink answer the new link element's number.
 * - title (setLassoTitle, modifyLassoTitle): "style" (>= 0, default 0), "rect" (setLassoTitle
 *   uses the lassoed strokes' box).
 * - text box (insertText, modifyLassoText): "text" and "rect" (required by insertText),
 *   "fontSize" (> 0, default DEFAULT_FONT_SIZE), "textAlign" (default 0).
 * - geometry (insertGeometry, modifyLassoGeometry): "type", "penType", "penColor", "penWidth"
 *   (default the current pen), "points" ([{x, y}]), "ellipseCenterPoint" ({x, y}),
 *   "ellipseMajorAxisRadius", "ellipseMinorAxisRadius", "ellipseAngle"; insertGeometry needs
 *   points or a radius above 0.
 * - points ({x, y}): insertFiveStar (2 or more), fillRegionByPoint.
 * - sizes ({width, height}, as CommAPIModule converts them): each side 1..MAX_IMAGE_SIDE; a null
 *   SizeF means the page size.
 * New elements get types TYPE_STROKE (0), TYPE_TITLE (100), TYPE_TEXT (500), TYPE_LINK (600),
 * TYPE_GEOMETRY (700); getLassoElementTypeCounts counts 500..502 as text.
 *
 * The lasso: lassoElements selects the shown page's elements on visible layers whose bounding box
 * (stroke points; title, text box and link rects; geometry points and ellipse) lies inside the
 * rect and calls pluginApp.setLassoTrail(true) (setLassoTrail(false) and result false when none).
 * The box is their bounding box. resizeLassoRect maps the elements from the box onto the new rect
 * (and turns them to rotationDegree about its centre, kept as the lasso's rotation that
 * generateLassoPreview answers); flip 1 mirrors left-right, 2 top-bottom within the box; the box
 * state is 0..3. Titles and links made over the lasso join it. Any other change to the lassoed
 * page's elements or layers, a page change, opening or reloading a file drop the lasso (and call
 * setLassoTrail(false)).
 *
 * Stickers: saveStickerByLasso writes the lassoed elements; getStickerSize answers their bounding
 * box; generateStickerThumbnail fits them into the size; insertSticker adds them to the shown page
 * at their saved place, on the current layer; convertElement2Sticker places the map's element on
 * the shown page as a one-element sticker and lassoes it, as a placed sticker is selected.
 *
 * Other calls: getTitles and getKeyWords list those of the listed pages (keywords have a null
 * rect; deleteKeyWord's index counts from 0). Five stars are marks: strokes in the current pen
 * kept apart from the numbered elements (the only marks it makes, so searchFiveStars and
 * getMarkPages agree); clearMarkElements removes a page's; generateMarkThumbnails draws them
 * alone. insertImage places the picture centred on the shown page (scaled down to fit), kept
 * apart from the numbered elements. generateCurrentDocImage's type: 0 the page, 1 the page with
 * its marks. getLastSelectedText: the text boxes' text of the last lasso that held any;
 * getCurrentDocText: the page's text boxes' text (one a line). canHandwrite: a note is open and
 * the current layer of the page shown is visible. recognizeElements (no engine here): the text of
 * the text boxes among the elements that meet a page of the given size, one a line; strokes add
 * nothing. fillRegionByPoint adds a geometry of type GEOMETRY_TYPE_FILL in the colour, round the
 * smallest element box holding the point. Encryption status: ENCRYPTION_NONE, ENCRYPTION_LOCKED,
 * ENCRYPTION_UNLOCKED; a password covers its path and everything under it; unlocking a path with
 * no password answers true, lockPathAccess of one answers false.
 *
 * Members for what the note app's user does or the note app holds (the tests and the README's
 * start's "NoteApp." lines call them): getEventListeners() (event name
 * to listener id to register type), setPen(type, color, width) (getPenInfo answers it; it starts
 * as 1, 0, 3), setPathPassword(path, password) (locks the path; null or "" removes it),
 * getLassoBoxState().
 */
package com.gartelix.supernote.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SizeF;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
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
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;
import com.gartelix.supernote.pluginlib.bean.NoteTemplate;
import com.gartelix.supernote.pluginlib.callback.RequestHostCallback;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;
import com.gartelix.supernote.pluginlib.utils.FileUtils;
import com.gartelix.supernote.pluginlib.utils.TemplateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

public class NoteAppHost extends HostCommonAPI {
    private static final String TAG = "NoteAppHost";

    /** The page size of an upright note; a sideways note has the two swapped. */
    public static final int PAGE_WIDTH = 1404;
    public static final int PAGE_HEIGHT = 1872;

    /** The main layer, which every page has and which cannot be deleted. */
    public static final int MAIN_LAYER_ID = 0;
    public static final String MAIN_LAYER_NAME = "Main layer";

    /** The template of a new note when its map names none. */
    public static final String DEFAULT_TEMPLATE = "white";

    /** The geometry type of the filled region that fillRegionByPoint adds. */
    public static final int GEOMETRY_TYPE_FILL = 1000;

    /** getPathEncryptionStatus: no password, locked, unlocked with its password. */
    public static final int ENCRYPTION_NONE = 0;
    public static final int ENCRYPTION_LOCKED = 1;
    public static final int ENCRYPTION_UNLOCKED = 2;

    /** Element types (Element.getType). */
    public static final int TYPE_STROKE = 0;
    public static final int TYPE_TITLE = 100;
    public static final int TYPE_TEXT = 500;
    public static final int TYPE_LINK = 600;
    public static final int TYPE_GEOMETRY = 700;

    /** The font size of a text box whose map gives none. */
    public static final float DEFAULT_FONT_SIZE = 32f;

    /** The most pages createNote makes, and the largest side of an image it draws. */
    public static final int MAX_PAGES = 1000;
    public static final int MAX_IMAGE_SIDE = 8192;

    /** The first line of a note file that this stand-in writes; a marshalled Parcel follows. */
    private static final String NOTE_MAGIC = "NoteAppHost note 1\n";

    private final Context mContext;
    private final PlainPageRenderer mRenderer;

    /** Notes by absolute path. */
    private final Map<String, Note> mNotes = new HashMap<>();
    private Note mOpenNote;
    private int mCurrentPage;
    /** The element last added to the open note. */
    private Element mLastWritten;

    /** The lasso: its elements (in page order) on the current page of the open note. */
    private final List<Element> mLasso = new ArrayList<>();
    private Page mLassoPage;
    private Rect mLassoBox;
    private int mLassoBoxState;
    private int mLassoRotation;
    private PluginAppAPI mLassoApp;
    private String mLastSelectedText = "";

    private final PenInfo mPen = new PenInfo();
    /** Event name to (listener id to register type). */
    private final Map<String, Map<Double, Integer>> mListeners = new LinkedHashMap<>();
    /** Passwords by absolute path, and the paths unlocked with theirs. */
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Set<String> mUnlocked = new HashSet<>();

    private int mTempSeq;

    public NoteAppHost(Context context) {
        mContext = context;
        mRenderer = new PlainPageRenderer(context);
        mPen.setPenType(1);
        mPen.setPenColor(0);
        mPen.setPenWidth(3);
    }

    // The model

    private static final class Note {
        final String path;
        int machineType;
        int noteType;
        boolean horizontal;
        int width;
        int height;
        /** The page shown when the note was last open (openFile with -1 opens it there). */
        int lastPage;
        final List<Page> pages = new ArrayList<>();

        Note(String path) {
            this.path = path;
        }
    }

    private static final class Page {
        String template = DEFAULT_TEMPLATE;
        /** 0 a system template (by name), 1 a custom image (templatePath). */
        int templateType;
        String templatePath;
        /** In page order; element n is numbered n + 1. */
        final List<Element> elements = new ArrayList<>();
        /** In drawing order, bottom first; exactly one is current. */
        final List<Layer> layers = new ArrayList<>();
        final List<KeyWord> keywords = new ArrayList<>();
        /** Five-star marks: strokes kept apart from the numbered elements. */
        final List<Element> marks = new ArrayList<>();
        final List<PageImage> images = new ArrayList<>();
    }

    private static final class PageImage {
        final String path;
        final Rect rect;

        PageImage(String path, Rect rect) {
            this.path = path;
            this.rect = rect;
        }
    }

    private static final class Template {
        final String name;
        final int type;
        final String path;

        Template(String name, int type, String path) {
            this.name = name;
            this.type = type;
            this.path = path;
        }
    }

    /** An error answer, thrown from deep in a call and answered by answer(). */
    private static final class Fail extends Exception {
        final PluginAPIError error;

        Fail(PluginAPIError error) {
            super(error.name(), null, false, false);
            this.error = error;
        }
    }

    private interface Call {
        PluginAPIResponse run() throws Fail;
    }

    /**
     * Runs the call under the host's lock and hands its response to the callback, once. A Fail
     * becomes that error; a runtime exception (a map value of the wrong type, say) becomes
     * API_PARAMS_INVALID.
     */
    private void answer(RequestHostCallback callback, Call call) {
        PluginAPIResponse response;
        synchronized (this) {
            try {
                response = call.run();
            } catch (Fail fail) {
                response = new PluginAPIResponse(fail.error);
            } catch (RuntimeException e) {
                Log.w(TAG, "call failed", e);
                response = new PluginAPIResponse(PluginAPIError.API_PARAMS_INVALID);
            }
        }
        callback.onResponse(response);
    }

    private static PluginAPIResponse ok(Object result) {
        PluginAPIResponse response = new PluginAPIResponse();
        response.setSuccess(true);
        response.setResult(result);
        return response;
    }

    private static Fail fail(PluginAPIError error) {
        return new Fail(error);
    }

    private static String key(String path) {
        return new File(path).getAbsolutePath();
    }

    private static Page newPage(Template template) {
        Page page = new Page();
        page.template = template.name;
        page.templateType = template.type;
        page.templatePath = template.path;
        page.layers.add(newLayer(MAIN_LAYER_ID, MAIN_LAYER_NAME, true, true));
        return page;
    }

    private static Layer newLayer(int id, String name, boolean visible, boolean current) {
        Layer layer = new Layer();
        layer.setLayerId(id);
        layer.setName(name);
        layer.setVisible(visible);
        layer.setCurrent(current);
        return layer;
    }

    private static Layer copyLayer(Layer layer) {
        return newLayer(layer.getLayerId(), layer.getName(), layer.isVisible(), layer.isCurrent());
    }

    private static Template templateOf(Page page) {
        return new Template(page.template, page.templateType, page.templatePath);
    }

    /**
     * A system template's name (TemplateUtils), or the path of an existing image (a custom
     * template, named by its file name without extension).
     */
    private static Template resolveTemplate(String value) throws Fail {
        if (TextUtils.isEmpty(value)) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        for (NoteTemplate template : TemplateUtils.getTemplateList()) {
            if (template.getName().equals(value)) {
                return new Template(value, 0, null);
            }
        }
        File file = new File(value);
        if (file.isFile() && !FileUtils.getImageFormat(value).isEmpty()) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            return new Template(dot > 0 ? name.substring(0, dot) : name, 1, file.getAbsolutePath());
        }
        throw fail(PluginAPIError.API_PARAMS_INVALID);
    }

    /** Sets each element's page and number, and the page of its titles, marks and keywords. */
    private static void renumber(Note note) {
        for (int i = 0; i < note.pages.size(); i++) {
            Page page = note.pages.get(i);
            for (int j = 0; j < page.elements.size(); j++) {
                Element element = page.elements.get(j);
                element.setPageNum(i);
                element.setTrailNumInPage(j + 1);
                if (element.getTitle() != null) {
                    element.getTitle().setPage(i);
                }
            }
            for (int j = 0; j < page.marks.size(); j++) {
                page.marks.get(j).setPageNum(i);
                page.marks.get(j).setTrailNumInPage(j + 1);
            }
            for (KeyWord keyWord : page.keywords) {
                keyWord.setPage(i);
            }
        }
    }

    private static Layer findLayer(Page page, int layerId) {
        for (Layer layer : page.layers) {
            if (layer.getLayerId() == layerId) {
                return layer;
            }
        }
        return null;
    }

    private static Layer requireLayer(Page page, int layerId) throws Fail {
        Layer layer = findLayer(page, layerId);
        if (layer == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        return layer;
    }

    private static int currentLayerId(Page page) {
        for (Layer layer : page.layers) {
            if (layer.isCurrent()) {
                return layer.getLayerId();
            }
        }
        return MAIN_LAYER_ID;
    }

    private static void setCurrentLayer(Page page, int layerId) {
        for (Layer layer : page.layers) {
            layer.setCurrent(layer.getLayerId() == layerId);
        }
    }

    private static boolean isShown(Page page, Element element) {
        Layer layer = findLayer(page, element.getLayerNum());
        return layer != null && layer.isVisible();
    }

    // ---- Finding notes and pages ----

    /**
     * The note at path: FILE_NOT_EXISTS when no such file, FILE_NOT_NOTE when it is not a note of
     * this stand-in, FILE_PATH_WRONG while the path is locked. A note not yet in memory is read
     * from its file.
     */
    private Note note(String path) throws Fail {
        if (TextUtils.isEmpty(path)) {
            throw fail(PluginAPIError.FILE_NOT_EXISTS);
        }
        String key = key(path);
        Note note = mNotes.get(key);
        if (!new File(key).isFile()) {
            if (note != null && note != mOpenNote) {
                mNotes.remove(key);
            }
            throw fail(PluginAPIError.FILE_NOT_EXISTS);
        }
        if (!FileUtils.isNote(key)) {
            throw fail(PluginAPIError.FILE_NOT_NOTE);
        }
        if (encryptionStatus(key) == ENCRYPTION_LOCKED) {
            throw fail(PluginAPIError.FILE_PATH_WRONG);
        }
        if (note == null) {
            note = readNote(key);
            if (note == null) {
                throw fail(PluginAPIError.FILE_NOT_NOTE);
            }
            mNotes.put(key, note);
        }
        return note;
    }

    private static Page page(Note note, int index) throws Fail {
        if (index < 0 || index >= note.pages.size()) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        return note.pages.get(index);
    }

    private Note openNote() throws Fail {
        if (mOpenNote == null) {
            throw fail(PluginAPIError.FILE_NOT_EXISTS);
        }
        return mOpenNote;
    }

    private Page currentPage() throws Fail {
        return openNote().pages.get(mCurrentPage);
    }

    private boolean isCurrentPage(Page page) {
        return mOpenNote != null && page != null && mCurrentPage < mOpenNote.pages.size()
                && mOpenNote.pages.get(mCurrentPage) == page;
    }

    /**
     * After a change to a page's elements or layers made by a call other than the lasso calls:
     * drops the lasso of that page (as the note app does), renumbers and writes the note unless
     * it is the open one (whose changes wait for saveCurrentNote).
     */
    private void pageEdited(Note note, Page page) throws Fail {
        if (page != null && page == mLassoPage) {
            clearLasso();
        }
        renumber(note);
        persist(note);
    }

    private void persist(Note note) throws Fail {
        if (note != mOpenNote && !writeNote(note)) {
            throw fail(PluginAPIError.FILE_PATH_WRONG);
        }
    }

    private void addElement(Note note, Page page, Element element, int layerId) {
        element.setUUID(UUID.randomUUID().toString());
        element.setLayerNum(layerId);
        page.elements.add(element);
        if (note == mOpenNote) {
            mLastWritten = element;
        }
    }

    // ---- The note file ----

    /**
     * Writes the whole note to its file: the line NOTE_MAGIC, then a marshalled Parcel of the
     * note's fields and, per page, its template, layers, elements (Element's own Parcelable
     * form), keywords, marks and images.
     */
    private boolean writeNote(Note note) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(note.machineType);
            parcel.writeInt(note.noteType);
            parcel.writeInt(note.horizontal ? 1 : 0);
            parcel.writeInt(note.width);
            parcel.writeInt(note.height);
            parcel.writeInt(note.lastPage);
            parcel.writeInt(note.pages.size());
            for (Page page : note.pages) {
                parcel.writeString(page.template);
                parcel.writeInt(page.templateType);
                parcel.writeString(page.templatePath);
                parcel.writeInt(page.layers.size());
                for (Layer layer : page.layers) {
                    parcel.writeInt(layer.getLayerId());
                    parcel.writeString(layer.getName());
                    parcel.writeInt(layer.isVisible() ? 1 : 0);
                    parcel.writeInt(layer.isCurrent() ? 1 : 0);
                }
                writeElements(parcel, page.elements);
                parcel.writeInt(page.keywords.size());
                for (KeyWord keyWord : page.keywords) {
                    parcel.writeInt(keyWord.getPage());
                    parcel.writeString(keyWord.getKeyword());
                    parcel.writeTypedObject(keyWord.getRect(), 0);
                }
                writeElements(parcel, page.marks);
                parcel.writeInt(page.images.size());
                for (PageImage image : page.images) {
                    parcel.writeString(image.path);
                    parcel.writeTypedObject(image.rect, 0);
                }
            }
            byte[] magic = NOTE_MAGIC.getBytes(StandardCharsets.US_ASCII);
            byte[] data = parcel.marshall();
            byte[] bytes = Arrays.copyOf(magic, magic.length + data.length);
            System.arraycopy(data, 0, bytes, magic.length, data.length);
            File file = new File(note.path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            Files.write(file.toPath(), bytes);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot write " + note.path, e);
            return false;
        } finally {
            parcel.recycle();
        }
    }

    private static void writeElements(Parcel parcel, List<Element> elements) {
        parcel.writeInt(elements.size());
        for (Element element : elements) {
            parcel.writeTypedObject(element, 0);
        }
    }

    /** The note written by writeNote at path, or null when the file is not one. */
    private static Note readNote(String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        byte[] magic = NOTE_MAGIC.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length < magic.length || !Arrays.equals(Arrays.copyOf(bytes, magic.length), magic)) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, magic.length, bytes.length - magic.length);
            parcel.setDataPosition(0);
            Note note = new Note(path);
            note.machineType = parcel.readInt();
            note.noteType = parcel.readInt();
            note.horizontal = parcel.readInt() != 0;
            note.width = parcel.readInt();
            note.height = parcel.readInt();
            note.lastPage = parcel.readInt();
            int pages = count(parcel);
            for (int i = 0; i < pages; i++) {
                Page page = new Page();
                page.template = parcel.readString();
                page.templateType = parcel.readInt();
                page.templatePath = parcel.readString();
                int layers = count(parcel);
                for (int j = 0; j < layers; j++) {
                    int id = parcel.readInt();
                    String name = parcel.readString();
                    boolean visible = parcel.readInt() != 0;
                    boolean current = parcel.readInt() != 0;
                    page.layers.add(newLayer(id, name, visible, current));
                }
                if (findLayer(page, MAIN_LAYER_ID) == null) {
                    page.layers.add(0, newLayer(MAIN_LAYER_ID, MAIN_LAYER_NAME, true, false));
                }
                if (!hasCurrentLayer(page)) {
                    setCurrentLayer(page, MAIN_LAYER_ID);
                }
                readElements(parcel, page.elements);
                int keywords = count(parcel);
                for (int j = 0; j < keywords; j++) {
                    KeyWord keyWord = new KeyWord();
                    keyWord.setPage(parcel.readInt());
                    keyWord.setKeyword(parcel.readString());
                    keyWord.setRect(parcel.readTypedObject(Rect.CREATOR));
                    page.keywords.add(keyWord);
                }
                readElements(parcel, page.marks);
                int images = count(parcel);
                for (int j = 0; j < images; j++) {
                    String imagePath = parcel.readString();
                    Rect rect = parcel.readTypedObject(Rect.CREATOR);
                    page.images.add(new PageImage(imagePath, rect));
                }
                note.pages.add(page);
            }
            if (note.pages.isEmpty() || note.width <= 0 || note.height <= 0) {
                return null;
            }
            note.lastPage = Math.max(0, Math.min(note.lastPage, note.pages.size() - 1));
            renumber(note);
            return note;
        } catch (RuntimeException | AssertionError e) {
            // Robolectric's Parcel throws an AssertionError on bytes it did not write.
            Log.w(TAG, "not a note: " + path, e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    private static boolean hasCurrentLayer(Page page) {
        for (Layer layer : page.layers) {
            if (layer.isCurrent()) {
                return true;
            }
        }
        return false;
    }

    private static int count(Parcel parcel) {
        int count = parcel.readInt();
        if (count < 0 || count > parcel.dataAvail()) {
            throw new IllegalStateException("bad count " + count);
        }
        return count;
    }

    private static void readElements(Parcel parcel, List<Element> into) {
        int count = count(parcel);
        for (int i = 0; i < count; i++) {
            Element element = parcel.readTypedObject(Element.CREATOR);
            if (element != null) {
                into.add(element);
            }
        }
    }

    // ---- Element files (FileUtils.saveTrailsAsTemp) ----

    /** Writes the elements with FileUtils.saveTrailsAsTemp to a new file in <plugin path>/cache; its path. */
    private String writeTrails(PluginAppAPI pluginApp, List<Element> elements) throws Fail {
        File dir = new File(pluginApp.getPluginPath(), "cache");
        dir.mkdirs();
        File file = new File(dir, "trails-" + (++mTempSeq) + ".tmp");
        try {
            FileUtils.saveTrailsAsTemp(file, elements);
        } catch (IOException e) {
            throw fail(PluginAPIError.FILE_PATH_WRONG);
        }
        return file.getAbsolutePath();
    }

    /** Reads a file written by FileUtils.saveTrailsAsTemp; null when it is not one. */
    @SuppressWarnings("deprecation")
    private static List<Element> readTrails(String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            int count = count(parcel);
            List<Element> elements = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Element element = parcel.readParcelable(Element.class.getClassLoader());
                if (element != null) {
                    elements.add(element);
                }
            }
            return elements;
        } catch (RuntimeException | AssertionError e) {
            // Robolectric's Parcel throws an AssertionError on bytes it did not write.
            return null;
        } finally {
            parcel.recycle();
        }
    }

    // ---- Element maps from JavaScript ----

    private static boolean has(ReadableMap map, String key) {
        return map != null && map.hasKey(key) && !map.isNull(key);
    }

    private static int optInt(ReadableMap map, String key, int fallback) {
        return has(map, key) ? map.getInt(key) : fallback;
    }

    private static boolean optBoolean(ReadableMap map, String key, boolean fallback) {
        return has(map, key) ? map.getBoolean(key) : fallback;
    }

    private static String optString(ReadableMap map, String key, String fallback) {
        return has(map, key) ? map.getString(key) : fallback;
    }

    /** A {left, top, right, bottom} map; API_PARAMS_INVALID when a side is missing or crossed. */
    private static Rect rectOf(ReadableMap map) throws Fail {
        if (!has(map, "left") || !has(map, "top") || !has(map, "right") || !has(map, "bottom")) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        Rect rect = new Rect((int) Math.round(map.getDouble("left")), (int) Math.round(map.getDouble("top")),
                (int) Math.round(map.getDouble("right")), (int) Math.round(map.getDouble("bottom")));
        if (rect.right < rect.left || rect.bottom < rect.top) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        return rect;
    }

    /** An array of {x, y} maps as flat x,y pairs. */
    private static float[] pointsOf(ReadableArray array) throws Fail {
        if (array == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        float[] points = new float[array.size() * 2];
        for (int i = 0; i < array.size(); i++) {
            ReadableMap point = array.getMap(i);
            if (!has(point, "x") || !has(point, "y")) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            points[i * 2] = (float) point.getDouble("x");
            points[i * 2 + 1] = (float) point.getDouble("y");
        }
        return points;
    }

    /** Gives target the content of source (a fresh copy); target keeps its UUID and place. */
    private static void copyContent(Element source, Element target) {
        target.setType(source.getType());
        target.setStroke(source.getStroke());
        target.setTitle(source.getTitle());
        target.setTextBox(source.getTextBox());
        target.setLink(source.getLink());
        target.setGeometry(source.getGeometry());
        target.setAngles(source.getAngles());
        target.setContoursSrc(source.getContoursSrc());
    }

    /**
     * The element that a map from JavaScript names: a copy of the cached element of its "uuid"
     * (PluginAppAPI.map2Trail), with the map's own values laid over it (see applyElementMap).
     * API_PARAMS_INVALID when the map names no cached element.
     */
    private static Element elementFromMap(PluginAppAPI pluginApp, ReadableMap map) throws Fail {
        Element cached = pluginApp.map2Trail(map);
        if (cached == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        Element element = copyParcelable(cached, Element.CREATOR);
        applyElementMap(element, map);
        return element;
    }

    private static List<Element> elementsFromArray(PluginAppAPI pluginApp, ReadableArray array) throws Fail {
        if (array == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            elements.add(elementFromMap(pluginApp, array.getMap(i)));
        }
        return elements;
    }

    /**
     * Lays the element map's present, non-null values over the element: "type", "layerNum",
     * "stroke" {penType, penColor, penWidth}, "title", "textBox", "link" and "geometry" (the
     * keys of ConvertUtils' maps). The point arrays come from the cached element only.
     */
    private static void applyElementMap(Element element, ReadableMap map) throws Fail {
        if (has(map, "type")) {
            element.setType(map.getInt("type"));
        }
        if (has(map, "layerNum")) {
            element.setLayerNum(map.getInt("layerNum"));
        }
        if (has(map, "stroke")) {
            ReadableMap strokeMap = map.getMap("stroke");
            Stroke stroke = element.getStroke() != null ? element.getStroke() : new Stroke();
            stroke.setPenType(optInt(strokeMap, "penType", stroke.getPenType()));
            stroke.setPenColor(optInt(strokeMap, "penColor", stroke.getPenColor()));
            stroke.setPenWidth(optInt(strokeMap, "penWidth", stroke.getPenWidth()));
            element.setStroke(stroke);
        }
        if (has(map, "title")) {
            Title title = element.getTitle() != null ? element.getTitle() : new Title();
            applyTitle(title, map.getMap("title"));
            element.setTitle(title);
        }
        if (has(map, "textBox")) {
            TextBox textBox = element.getTextBox() != null ? element.getTextBox() : new TextBox();
            applyText(textBox, map.getMap("textBox"));
            element.setTextBox(textBox);
        }
        if (has(map, "link")) {
            Link link = element.getLink() != null ? element.getLink() : new Link();
            applyLink(link, map.getMap("link"));
            element.setLink(link);
        }
        if (has(map, "geometry")) {
            Geometry geometry = element.getGeometry() != null ? element.getGeometry() : new Geometry();
            applyGeometry(geometry, map.getMap("geometry"));
            element.setGeometry(geometry);
        }
    }

    /** Title map: "style", "rect". */
    private static void applyTitle(Title title, ReadableMap map) throws Fail {
        if (has(map, "style")) {
            int style = map.getInt("style");
            if (style < 0) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            title.setStyle(style);
        }
        if (has(map, "rect")) {
            title.setRect(rectOf(map.getMap("rect")));
        }
    }

    /** Text box map: "text", "fontSize", "textAlign", "rect". */
    private static void applyText(TextBox textBox, ReadableMap map) throws Fail {
        if (has(map, "text")) {
            textBox.setText(map.getString("text"));
        }
        if (has(map, "fontSize")) {
            double size = map.getDouble("fontSize");
            if (size <= 0) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            textBox.setFontSize((float) size);
        }
        if (has(map, "textAlign")) {
            textBox.setTextAlign(map.getInt("textAlign"));
        }
        if (has(map, "rect")) {
            textBox.setRect(rectOf(map.getMap("rect")));
        }
    }

    /** Link map: "linkType", "destPath", "destPage", "style", "rect". */
    private static void applyLink(Link link, ReadableMap map) throws Fail {
        if (has(map, "linkType")) {
            link.setLinkType(map.getInt("linkType"));
        }
        if (map != null && map.hasKey("destPath")) {
            link.setDestPath(map.isNull("destPath") ? null : map.getString("destPath"));
        }
        if (has(map, "destPage")) {
            link.setDestPage(map.getInt("destPage"));
        }
        if (has(map, "style")) {
            link.setStyle(map.getInt("style"));
        }
        if (has(map, "rect")) {
            link.setRect(rectOf(map.getMap("rect")));
        }
    }

    /**
     * Geometry map: "type", "penType", "penColor", "penWidth", "points" ([{x, y}]),
     * "ellipseCenterPoint" ({x, y}), "ellipseMajorAxisRadius", "ellipseMinorAxisRadius",
     * "ellipseAngle".
     */
    private static void applyGeometry(Geometry geometry, ReadableMap map) throws Fail {
        geometry.setType(optInt(map, "type", geometry.getType()));
        geometry.setPenType(optInt(map, "penType", geometry.getPenType()));
        geometry.setPenColor(optInt(map, "penColor", geometry.getPenColor()));
        geometry.setPenWidth(optInt(map, "penWidth", geometry.getPenWidth()));
        if (has(map, "points")) {
            geometry.setPoints(pointsOf(map.getArray("points")));
        }
        if (has(map, "ellipseCenterPoint")) {
            ReadableMap center = map.getMap("ellipseCenterPoint");
            if (!has(center, "x") || !has(center, "y")) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            geometry.setEllipseCenterX((float) center.getDouble("x"));
            geometry.setEllipseCenterY((float) center.getDouble("y"));
        }
        if (has(map, "ellipseMajorAxisRadius")) {
            geometry.setEllipseMajorAxisRadius((float) map.getDouble("ellipseMajorAxisRadius"));
        }
        if (has(map, "ellipseMinorAxisRadius")) {
            geometry.setEllipseMinorAxisRadius((float) map.getDouble("ellipseMinorAxisRadius"));
        }
        if (has(map, "ellipseAngle")) {
            geometry.setEllipseAngle((float) map.getDouble("ellipseAngle"));
        }
        if (geometry.getEllipseMajorAxisRadius() < 0 || geometry.getEllipseMinorAxisRadius() < 0) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
    }

    // ---- Bounds and moves ----

    private static final class Bounds {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        void add(double x, double y) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }

        void add(Rect rect) {
            if (rect != null) {
                add(rect.left, rect.top);
                add(rect.right, rect.bottom);
            }
        }

        boolean isEmpty() {
            return minX > maxX;
        }

        /** The enclosing whole-number rect, or null when nothing was added. */
        Rect outer() {
            if (isEmpty()) {
                return null;
            }
            return new Rect((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX), (int) Math.ceil(maxY));
        }

        Rect rounded() {
            if (isEmpty()) {
                return null;
            }
            return new Rect((int) Math.round(minX), (int) Math.round(minY), (int) Math.round(maxX), (int) Math.round(maxY));
        }
    }

    /**
     * The element's bounding box: its stroke points, its title's, text box's and link's rects,
     * its geometry's points and ellipse; null when it has none of these.
     */
    static Rect bounds(Element element) {
        Bounds bounds = new Bounds();
        addBounds(bounds, element);
        return bounds.outer();
    }

    private static void addBounds(Bounds bounds, Element element) {
        Stroke stroke = element.getStroke();
        if (stroke != null && stroke.getPoints() != null) {
            int[] points = stroke.getPoints();
            for (int i = 0; i + 1 < points.length; i += 2) {
                bounds.add(points[i], points[i + 1]);
            }
        }
        if (element.getTitle() != null) {
            bounds.add(element.getTitle().getRect());
        }
        if (element.getTextBox() != null) {
            bounds.add(element.getTextBox().getRect());
        }
        if (element.getLink() != null) {
            bounds.add(element.getLink().getRect());
        }
        Geometry geometry = element.getGeometry();
        if (geometry != null) {
            float[] points = geometry.getPoints();
            if (points != null) {
                for (int i = 0; i + 1 < points.length; i += 2) {
                    bounds.add(points[i], points[i + 1]);
                }
            }
            double a = geometry.getEllipseMajorAxisRadius();
            double b = geometry.getEllipseMinorAxisRadius();
            if (a > 0 || b > 0) {
                double angle = Math.toRadians(geometry.getEllipseAngle());
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double halfWidth = Math.sqrt(a * a * cos * cos + b * b * sin * sin);
                double halfHeight = Math.sqrt(a * a * sin * sin + b * b * cos * cos);
                bounds.add(geometry.getEllipseCenterX() - halfWidth, geometry.getEllipseCenterY() - halfHeight);
                bounds.add(geometry.getEllipseCenterX() + halfWidth, geometry.getEllipseCenterY() + halfHeight);
            }
        }
    }

    /** The union of the elements' boxes, or null. */
    static Rect bounds(List<Element> elements) {
        Bounds bounds = new Bounds();
        for (Element element : elements) {
            addBounds(bounds, element);
        }
        return bounds.outer();
    }

    private static boolean inside(Rect outer, Rect inner) {
        return outer.left <= inner.left && outer.top <= inner.top && inner.right <= outer.right && inner.bottom <= outer.bottom;
    }

    /**
     * x' = a x + b y + c, y' = d x + e y + f; an ellipse's radii are scaled by radiusX and
     * radiusY and its angle becomes angle * angleSign + angleAdd.
     */
    private static final class Affine {
        double a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;
        double radiusX = 1, radiusY = 1;
        float angleSign = 1, angleAdd = 0;

        double x(double x, double y) {
            return a * x + b * y + c;
        }

        double y(double x, double y) {
            return d * x + e * y + f;
        }

        /** Maps the rect from onto the rect to (a side of width 0 goes to to's middle). */
        static Affine scale(Rect from, Rect to) {
            Affine m = new Affine();
            if (from.width() == 0) {
                m.a = 0;
                m.c = to.exactCenterX();
            } else {
                m.a = (double) to.width() / from.width();
                m.c = to.left - from.left * m.a;
            }
            if (from.height() == 0) {
                m.e = 0;
                m.f = to.exactCenterY();
            } else {
                m.e = (double) to.height() / from.height();
                m.f = to.top - from.top * m.e;
            }
            m.radiusX = Math.abs(m.a);
            m.radiusY = Math.abs(m.e);
            return m;
        }

        /** Mirrors about the box's vertical middle line (horizontal) or its horizontal one. */
        static Affine flip(Rect box, boolean horizontal) {
            Affine m = new Affine();
            if (horizontal) {
                m.a = -1;
                m.c = box.left + box.right;
            } else {
                m.e = -1;
                m.f = box.top + box.bottom;
            }
            m.angleSign = -1;
            return m;
        }

        /** Turns by degrees (clockwise on the page, y pointing down) about (cx, cy). */
        static Affine rotate(double degrees, double cx, double cy) {
            Affine m = new Affine();
            double r = Math.toRadians(degrees);
            double cos = Math.cos(r);
            double sin = Math.sin(r);
            m.a = cos;
            m.b = -sin;
            m.c = cx - cos * cx + sin * cy;
            m.d = sin;
            m.e = cos;
            m.f = cy - sin * cx - cos * cy;
            m.angleAdd = (float) degrees;
            return m;
        }
    }

    /**
     * Moves every position the element holds: stroke points and recognition points, angles,
     * contours, the rects of its title, text box and link (their new bounding boxes) and its
     * geometry's points and ellipse.
     */
    private static void transform(Element element, Affine m) {
        Stroke stroke = element.getStroke();
        if (stroke != null) {
            stroke.setPoints(transformInts(stroke.getPoints(), m));
            stroke.setRecognPoints(transformInts(stroke.getRecognPoints(), m));
        }
        short[] angles = element.getAngles();
        if (angles != null) {
            short[] moved = angles.clone();
            for (int i = 0; i + 1 < moved.length; i += 2) {
                double x = angles[i];
                double y = angles[i + 1];
                moved[i] = (short) Math.round(m.x(x, y));
                moved[i + 1] = (short) Math.round(m.y(x, y));
            }
            element.setAngles(moved);
        }
        float[][] contours = element.getContoursSrc();
        if (contours != null) {
            float[][] moved = new float[contours.length][];
            for (int i = 0; i < contours.length; i++) {
                moved[i] = transformFloats(contours[i], m);
            }
            element.setContoursSrc(moved);
        }
        if (element.getTitle() != null) {
            element.getTitle().setRect(transformRect(element.getTitle().getRect(), m));
        }
        if (element.getTextBox() != null) {
            element.getTextBox().setRect(transformRect(element.getTextBox().getRect(), m));
        }
        if (element.getLink() != null) {
            element.getLink().setRect(transformRect(element.getLink().getRect(), m));
        }
        Geometry geometry = element.getGeometry();
        if (geometry != null) {
            geometry.setPoints(transformFloats(geometry.getPoints(), m));
            double cx = geometry.getEllipseCenterX();
            double cy = geometry.getEllipseCenterY();
            geometry.setEllipseCenterX((float) m.x(cx, cy));
            geometry.setEllipseCenterY((float) m.y(cx, cy));
            geometry.setEllipseMajorAxisRadius((float) (geometry.getEllipseMajorAxisRadius() * m.radiusX));
            geometry.setEllipseMinorAxisRadius((float) (geometry.getEllipseMinorAxisRadius() * m.radiusY));
            geometry.setEllipseAngle(geometry.getEllipseAngle() * m.angleSign + m.angleAdd);
        }
    }

    private static int[] transformInts(int[] points, Affine m) {
        if (points == null) {
            return null;
        }
        int[] moved = points.clone();
        for (int i = 0; i + 1 < moved.length; i += 2) {
            double x = points[i];
            double y = points[i + 1];
            moved[i] = (int) Math.round(m.x(x, y));
            moved[i + 1] = (int) Math.round(m.y(x, y));
        }
        return moved;
    }

    private static float[] transformFloats(float[] points, Affine m) {
        if (points == null) {
            return null;
        }
        float[] moved = points.clone();
        for (int i = 0; i + 1 < moved.length; i += 2) {
            double x = points[i];
            double y = points[i + 1];
            moved[i] = (float) m.x(x, y);
            moved[i + 1] = (float) m.y(x, y);
        }
        return moved;
    }

    private static Rect transformRect(Rect rect, Affine m) {
        if (rect == null) {
            return null;
        }
        Bounds bounds = new Bounds();
        double[][] corners = {{rect.left, rect.top}, {rect.right, rect.top}, {rect.left, rect.bottom}, {rect.right, rect.bottom}};
        for (double[] corner : corners) {
            bounds.add(m.x(corner[0], corner[1]), m.y(corner[0], corner[1]));
        }
        return bounds.rounded();
    }

    // ---- The lasso ----

    private void clearLasso() {
        mLasso.clear();
        mLassoPage = null;
        mLassoBox = null;
        mLassoBoxState = 0;
        mLassoRotation = 0;
        if (mLassoApp != null) {
            mLassoApp.setLassoTrail(false);
            mLassoApp = null;
        }
    }

    /** LASSO_ERROR_NO_LASSO unless elements of the page shown are lassoed. */
    private void requireLasso() throws Fail {
        if (mLasso.isEmpty() || !isCurrentPage(mLassoPage)) {
            clearLasso();
            throw fail(PluginAPIError.LASSO_ERROR_NO_LASSO);
        }
    }

    /**
     * Lassoes the elements of the page (none drops the lasso) and tells the plugin, whose
     * isLassoTrail the lasso calls check.
     */
    private void setLasso(PluginAppAPI pluginApp, Page page, List<Element> selection) {
        clearLasso();
        if (selection.isEmpty()) {
            pluginApp.setLassoTrail(false);
            return;
        }
        mLasso.addAll(selection);
        sortInPageOrder(mLasso, page);
        mLassoPage = page;
        Rect box = bounds(mLasso);
        mLassoBox = box != null ? box : new Rect();
        mLassoApp = pluginApp;
        pluginApp.setLassoTrail(true);
        String text = joinTexts(mLasso, "\n");
        if (!text.isEmpty()) {
            mLastSelectedText = text;
        }
    }

    private static void sortInPageOrder(List<Element> elements, Page page) {
        Collections.sort(elements, (x, y) -> Integer.compare(indexOf(page.elements, x), indexOf(page.elements, y)));
    }

    private static int indexOf(List<Element> list, Element element) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == element) {
                return i;
            }
        }
        return -1;
    }

    /** The texts of the text boxes among the elements, in order. */
    private static String joinTexts(List<Element> elements, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Element element : elements) {
            TextBox textBox = element.getTextBox();
            if (textBox != null && !TextUtils.isEmpty(textBox.getText())) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(textBox.getText());
            }
        }
        return builder.toString();
    }

    private static boolean isText(int type) {
        return type >= TYPE_TEXT && type <= TYPE_TEXT + 2;
    }

    // Stickers

    @Override
    public void saveStickerByLasso(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            if (!FileUtils.isValidStickerPath(path) || !FileUtils.isValidPath(mContext, pluginApp, path, ".sticker")) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            List<Element> copies = new ArrayList<>();
            for (Element element : mLasso) {
                copies.add(copyParcelable(element, Element.CREATOR));
            }
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return ok(false);
            }
            try {
                FileUtils.saveTrailsAsTemp(file, copies);
            } catch (IOException e) {
                return ok(false);
            }
            return ok(true);
        });
    }

    /** The sticker's elements: FILE_NOT_EXISTS, FILE_TYPE_WRONG when it is not a sticker file. */
    private static List<Element> readSticker(String path) throws Fail {
        if (!FileUtils.isFileExists(path)) {
            throw fail(PluginAPIError.FILE_NOT_EXISTS);
        }
        if (!FileUtils.isValidStickerPath(path)) {
            throw fail(PluginAPIError.FILE_TYPE_WRONG);
        }
        List<Element> elements = readTrails(path);
        if (elements == null) {
            throw fail(PluginAPIError.FILE_TYPE_WRONG);
        }
        return elements;
    }

    @Override
    public void getStickerSize(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            Rect bounds = bounds(readSticker(path));
            return ok(bounds != null ? bounds : new Rect());
        });
    }

    @Override
    public void generateStickerThumbnail(PluginAppAPI pluginApp, String stickerPath, String thumbPath, ReadableMap size, RequestHostCallback callback) {
        answer(callback, () -> {
            List<Element> elements = readSticker(stickerPath);
            checkImagePath(pluginApp, thumbPath);
            int width = has(size, "width") ? (int) Math.round(size.getDouble("width")) : 0;
            int height = has(size, "height") ? (int) Math.round(size.getDouble("height")) : 0;
            checkImageSize(width, height);
            Bitmap bitmap = PlainPageRenderer.blank(width, height);
            Rect box = bounds(elements);
            if (box != null) {
                Canvas canvas = new Canvas(bitmap);
                float scale = fitScale(box, width, height);
                canvas.translate(width / 2f, height / 2f);
                canvas.scale(scale, scale);
                canvas.translate(-box.exactCenterX(), -box.exactCenterY());
                for (Element element : elements) {
                    PlainPageRenderer.drawElement(canvas, element, 2f / scale, GEOMETRY_TYPE_FILL);
                }
            }
            return ok(PlainPageRenderer.write(bitmap, thumbPath));
        });
    }

    /** The scale that fits the box into width x height (1 for an empty box). */
    private static float fitScale(Rect box, int width, int height) {
        float sx = box.width() > 0 ? (float) width / box.width() : Float.MAX_VALUE;
        float sy = box.height() > 0 ? (float) height / box.height() : Float.MAX_VALUE;
        float scale = Math.min(sx, sy);
        return scale == Float.MAX_VALUE ? 1f : scale;
    }

    @Override
    public void insertSticker(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            Page page = currentPage();
            List<Element> elements = readSticker(path);
            int layerId = currentLayerId(page);
            for (Element element : elements) {
                addElement(note, page, element, layerId);
            }
            pageEdited(note, page);
            return ok(true);
        });
    }

    @Override
    public void convertElement2Sticker(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            Element element = elementFromMap(pluginApp, map);
            Note note = openNote();
            Page page = currentPage();
            addElement(note, page, element, currentLayerId(page));
            pageEdited(note, page);
            if (bounds(element) != null) {
                setLasso(pluginApp, page, Collections.singletonList(element));
            }
            return ok(true);
        });
    }

    // The lasso

    @Override
    public void setLassoBoxState(PluginAppAPI pluginApp, int state, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            mLassoBoxState = state;
            return ok(true);
        });
    }

    @Override
    public void getLassoRect(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            return ok(new Rect(mLassoBox));
        });
    }

    @Override
    public void resizeLassoRect(PluginAppAPI pluginApp, ReadableMap rect, Integer rotationDegree, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            Rect target = rectOf(rect);
            Rect from = mLassoBox;
            int rotation = rotationDegree != null ? rotationDegree : mLassoRotation;
            List<Affine> steps = new ArrayList<>();
            if (mLassoRotation != 0) {
                steps.add(Affine.rotate(-mLassoRotation, from.exactCenterX(), from.exactCenterY()));
            }
            steps.add(Affine.scale(from, target));
            if (rotation != 0) {
                steps.add(Affine.rotate(rotation, target.exactCenterX(), target.exactCenterY()));
            }
            for (Element element : mLasso) {
                for (Affine step : steps) {
                    transform(element, step);
                }
            }
            mLassoBox = new Rect(target);
            mLassoRotation = rotation;
            return ok(true);
        });
    }

    @Override
    public void lassoElements(PluginAppAPI pluginApp, ReadableMap rect, RequestHostCallback callback) {
        answer(callback, () -> {
            Page page = currentPage();
            Rect area = rectOf(rect);
            List<Element> selection = new ArrayList<>();
            for (Element element : page.elements) {
                Rect box = bounds(element);
                if (box != null && isShown(page, element) && inside(area, box)) {
                    selection.add(element);
                }
            }
            setLasso(pluginApp, page, selection);
            return ok(!selection.isEmpty());
        });
    }

    @Override
    public void flipLassoElements(PluginAppAPI pluginApp, int flipType, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            Affine flip = Affine.flip(mLassoBox, flipType == 1);
            for (Element element : mLasso) {
                transform(element, flip);
            }
            return ok(true);
        });
    }

    @Override
    public void getLassoElements(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            return ok(writeTrails(pluginApp, new ArrayList<>(mLasso)));
        });
    }

    @Override
    public void getLassoElementTypeCounts(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            LassoTrailTypeNum counts = new LassoTrailTypeNum();
            for (Element element : mLasso) {
                int type = element.getType();
                if (type == TYPE_STROKE) {
                    counts.setStrokeNum(counts.getStrokeNum() + 1);
                } else if (type == TYPE_TITLE) {
                    counts.setTitleNum(counts.getTitleNum() + 1);
                } else if (isText(type)) {
                    counts.setTextNum(counts.getTextNum() + 1);
                } else if (type == TYPE_LINK) {
                    counts.setLinkNum(counts.getLinkNum() + 1);
                } else if (type == TYPE_GEOMETRY) {
                    counts.setGeometryNum(counts.getGeometryNum() + 1);
                }
            }
            return ok(counts);
        });
    }

    @Override
    public void deleteLassoElements(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            Page page = mLassoPage;
            for (Element element : mLasso) {
                int index = indexOf(page.elements, element);
                if (index >= 0) {
                    page.elements.remove(index);
                }
            }
            clearLasso();
            renumber(mOpenNote);
            return ok(true);
        });
    }

    @Override
    public void generateLassoPreview(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            requireLasso();
            checkImagePath(pluginApp, path);
            Rect box = mLassoBox;
            Rect drawn = bounds(mLasso);
            if (drawn != null) {
                drawn.union(box);
            } else {
                drawn = new Rect(box);
            }
            int width = Math.max(1, drawn.width());
            int height = Math.max(1, drawn.height());
            checkImageSize(width, height);
            Bitmap bitmap = PlainPageRenderer.blank(width, height);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-drawn.left, -drawn.top);
            for (Element element : mLasso) {
                PlainPageRenderer.drawElement(canvas, element, 2f, GEOMETRY_TYPE_FILL);
            }
            if (!PlainPageRenderer.write(bitmap, path)) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            LassoRegionInfo info = new LassoRegionInfo();
            info.setRect(new Rect(box));
            info.setRotationDegree(mLassoRotation);
            return ok(info);
        });
    }

    /** The lasso box state that setLassoBoxState last set (0 without a lasso). */
    public synchronized int getLassoBoxState() {
        return mLassoBoxState;
    }

    // Elements of a note page

    @Override
    public void getElements(PluginAppAPI pluginApp, int page, String notePath, RequestHostCallback callback) {
        answer(callback, () -> {
            Page p = page(note(notePath), page);
            return ok(writeTrails(pluginApp, new ArrayList<>(p.elements)));
        });
    }

    @Override
    public void getElement(PluginAppAPI pluginApp, String notePath, int page, int num, RequestHostCallback callback) {
        answer(callback, () -> {
            Page p = page(note(notePath), page);
            if (num > p.elements.size()) {
                throw fail(PluginAPIError.ELEMENT_NUM);
            }
            return ok(writeTrails(pluginApp, Collections.singletonList(p.elements.get(num - 1))));
        });
    }

    @Override
    public void getLastElement(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            Element last = null;
            if (mLastWritten != null) {
                for (Page page : note.pages) {
                    if (indexOf(page.elements, mLastWritten) >= 0) {
                        last = mLastWritten;
                        break;
                    }
                }
            }
            if (last == null) {
                Page page = currentPage();
                if (page.elements.isEmpty()) {
                    throw fail(PluginAPIError.ELEMENT_NUM);
                }
                last = page.elements.get(page.elements.size() - 1);
            }
            return ok(writeTrails(pluginApp, Collections.singletonList(last)));
        });
    }

    @Override
    public void getElementCounts(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback) {
        answer(callback, () -> ok(page(note(notePath), page).elements.size()));
    }

    @Override
    public void getElementNumList(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Page p = page(note(notePath), page);
            List<Integer> nums = new ArrayList<>();
            for (Element element : p.elements) {
                nums.add(element.getTrailNumInPage());
            }
            return ok(nums);
        });
    }

    /** The elements' layers must exist on the page. */
    private static void checkLayers(Page page, List<Element> elements) throws Fail {
        for (Element element : elements) {
            requireLayer(page, element.getLayerNum());
        }
    }

    @Override
    public void replaceElements(PluginAppAPI pluginApp, String notePath, int page, ReadableArray elements, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            List<Element> list = elementsFromArray(pluginApp, elements);
            checkLayers(p, list);
            p.elements.clear();
            for (Element element : list) {
                addElement(note, p, element, element.getLayerNum());
            }
            pageEdited(note, p);
            return ok(true);
        });
    }

    @Override
    public void insertElements(PluginAppAPI pluginApp, String notePath, int page, ReadableArray elements, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            List<Element> list = elementsFromArray(pluginApp, elements);
            checkLayers(p, list);
            for (Element element : list) {
                addElement(note, p, element, element.getLayerNum());
            }
            pageEdited(note, p);
            return ok(true);
        });
    }

    /**
     * Gives the page's elements that the maps name (by the map's "trailNumInPage", else the
     * cached element's) the maps' content; with layerId only elements on that layer. Numbers
     * that name no element (or one on another layer) are skipped. The numbers changed.
     */
    private List<Integer> modifyIn(PluginAppAPI pluginApp, Note note, Page page, ReadableArray maps, Integer layerId) throws Fail {
        if (maps == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        if (layerId != null) {
            requireLayer(page, layerId);
        }
        List<Element> contents = new ArrayList<>();
        List<Integer> nums = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++) {
            ReadableMap map = maps.getMap(i);
            Element content = elementFromMap(pluginApp, map);
            nums.add(has(map, "trailNumInPage") ? map.getInt("trailNumInPage") : pluginApp.map2Trail(map).getTrailNumInPage());
            contents.add(content);
        }
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            int num = nums.get(i);
            if (num < 1 || num > page.elements.size()) {
                continue;
            }
            Element target = page.elements.get(num - 1);
            if (layerId != null && target.getLayerNum() != layerId) {
                continue;
            }
            Element content = contents.get(i);
            int layer = target.getLayerNum();
            if (layerId == null && findLayer(page, content.getLayerNum()) != null) {
                layer = content.getLayerNum();
            }
            copyContent(content, target);
            target.setLayerNum(layer);
            if (!changed.contains(num)) {
                changed.add(num);
            }
        }
        if (!changed.isEmpty()) {
            pageEdited(note, page);
        }
        return changed;
    }

    @Override
    public void modifyElements(PluginAppAPI pluginApp, String notePath, int page, ReadableArray elements, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            return ok(modifyIn(pluginApp, note, page(note, page), elements, null));
        });
    }

    /**
     * The page indexes of the numbered elements, highest first: ELEMENT_NUM for a number that
     * names no element of the page (or, with layerId, none of that layer).
     */
    private static List<Integer> deletionIndexes(Page page, List<Integer> nums, Integer layerId) throws Fail {
        TreeSet<Integer> indexes = new TreeSet<>(Collections.reverseOrder());
        for (Integer num : nums) {
            if (num > page.elements.size()) {
                throw fail(PluginAPIError.ELEMENT_NUM);
            }
            if (layerId != null && page.elements.get(num - 1).getLayerNum() != layerId) {
                throw fail(PluginAPIError.ELEMENT_NUM);
            }
            indexes.add(num - 1);
        }
        return new ArrayList<>(indexes);
    }

    private static void removeAt(Page page, List<Integer> indexesHighFirst) {
        for (int index : indexesHighFirst) {
            page.elements.remove(index);
        }
    }

    @Override
    public void deleteElements(PluginAppAPI pluginApp, String notePath, int page, List<Integer> nums, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            removeAt(p, deletionIndexes(p, nums, null));
            pageEdited(note, p);
            return ok(true);
        });
    }

    // Elements of a page of the open document

    private Page openPage(int pageIndex) throws Fail {
        return page(openNote(), pageIndex);
    }

    private static int layerFor(Page page, Integer layerId) throws Fail {
        if (layerId == null) {
            return currentLayerId(page);
        }
        return requireLayer(page, layerId).getLayerId();
    }

    @Override
    public void insertPageElements(PluginAppAPI pluginApp, ReadableArray trailArray, int pageIndex, Integer layerId, RequestHostCallback callback) {
        answer(callback, () -> {
            Page page = openPage(pageIndex);
            int layer = layerFor(page, layerId);
            List<Element> list = elementsFromArray(pluginApp, trailArray);
            for (Element element : list) {
                addElement(mOpenNote, page, element, layer);
            }
            pageEdited(mOpenNote, page);
            return ok(true);
        });
    }

    @Override
    public void modifyPageElements(PluginAppAPI pluginApp, ReadableArray trailArray, int pageIndex, Integer layerId, RequestHostCallback callback) {
        answer(callback, () -> ok(modifyIn(pluginApp, openNote(), openPage(pageIndex), trailArray, layerId)));
    }

    @Override
    public void deletePageElements(PluginAppAPI pluginApp, List<Integer> nums, int pageIndex, Integer layerId, RequestHostCallback callback) {
        answer(callback, () -> {
            Page page = openPage(pageIndex);
            if (layerId != null) {
                requireLayer(page, layerId);
            }
            removeAt(page, deletionIndexes(page, nums, layerId));
            pageEdited(mOpenNote, page);
            return ok(true);
        });
    }

    @Override
    public void batchUpdatePageElements(PluginAppAPI pluginApp, List<Integer> deleteNums, ReadableArray trailArray, int pageIndex, Integer layerId, RequestHostCallback callback) {
        answer(callback, () -> {
            Page page = openPage(pageIndex);
            int layer = layerFor(page, layerId);
            List<Integer> indexes = deletionIndexes(page, deleteNums, layerId);
            List<Element> list = elementsFromArray(pluginApp, trailArray);
            removeAt(page, indexes);
            for (Element element : list) {
                addElement(mOpenNote, page, element, layer);
            }
            pageEdited(mOpenNote, page);
            return ok(true);
        });
    }

    // Layers

    @Override
    public void getLayers(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Page p = page(note(notePath), page);
            List<Layer> layers = new ArrayList<>();
            for (Layer layer : p.layers) {
                layers.add(copyLayer(layer));
            }
            return ok(layers);
        });
    }

    /**
     * Layer map: "layerId" (a free id of 1 or more; when absent the next free one), "name",
     * "isVisible" (default true), "isCurrent" (default false). The new layer goes on top.
     */
    @Override
    public void insertLayer(PluginAppAPI pluginApp, String notePath, int page, ReadableMap layer, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            int id;
            if (has(layer, "layerId")) {
                id = layer.getInt("layerId");
                if (id <= MAIN_LAYER_ID || findLayer(p, id) != null) {
                    throw fail(PluginAPIError.API_PARAMS_INVALID);
                }
            } else {
                id = MAIN_LAYER_ID;
                for (Layer existing : p.layers) {
                    id = Math.max(id, existing.getLayerId());
                }
                id++;
            }
            Layer added = newLayer(id, optString(layer, "name", "Layer " + id), optBoolean(layer, "isVisible", true), false);
            p.layers.add(added);
            if (optBoolean(layer, "isCurrent", false)) {
                setCurrentLayer(p, id);
            }
            pageEdited(note, p);
            return ok(true);
        });
    }

    /**
     * Each layer map names a layer by "layerId" (required) and sets what it holds of "name",
     * "isVisible" and "isCurrent" (false on the current layer makes the main layer current).
     * Ids of no layer are skipped.
     */
    @Override
    public void modifyLayers(PluginAppAPI pluginApp, String notePath, int page, ReadableArray layers, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            if (layers == null) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            for (int i = 0; i < layers.size(); i++) {
                if (!has(layers.getMap(i), "layerId")) {
                    throw fail(PluginAPIError.API_PARAMS_INVALID);
                }
            }
            List<Integer> changed = new ArrayList<>();
            for (int i = 0; i < layers.size(); i++) {
                ReadableMap map = layers.getMap(i);
                Layer layer = findLayer(p, map.getInt("layerId"));
                if (layer == null) {
                    continue;
                }
                if (has(map, "name")) {
                    layer.setName(map.getString("name"));
                }
                if (has(map, "isVisible")) {
                    layer.setVisible(map.getBoolean("isVisible"));
                }
                if (has(map, "isCurrent")) {
                    if (map.getBoolean("isCurrent")) {
                        setCurrentLayer(p, layer.getLayerId());
                    } else if (layer.isCurrent()) {
                        setCurrentLayer(p, MAIN_LAYER_ID);
                    }
                }
                if (!changed.contains(layer.getLayerId())) {
                    changed.add(layer.getLayerId());
                }
            }
            if (!changed.isEmpty()) {
                pageEdited(note, p);
            }
            return ok(changed);
        });
    }

    private static List<Integer> ids(ReadableArray array) throws Fail {
        if (array == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ids.add(array.getInt(i));
        }
        return ids;
    }

    /** Deletes the layers (not the main one) and their elements. */
    @Override
    public void deleteLayers(PluginAppAPI pluginApp, String notePath, int page, ReadableArray layerIds, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            List<Integer> ids = ids(layerIds);
            for (int id : ids) {
                if (id == MAIN_LAYER_ID) {
                    throw fail(PluginAPIError.API_PARAMS_INVALID);
                }
                requireLayer(p, id);
            }
            int current = currentLayerId(p);
            p.layers.removeIf(layer -> ids.contains(layer.getLayerId()));
            p.elements.removeIf(element -> ids.contains(element.getLayerNum()));
            if (ids.contains(current)) {
                setCurrentLayer(p, MAIN_LAYER_ID);
            }
            pageEdited(note, p);
            return ok(true);
        });
    }

    /** layerIds must hold each layer id of the page once: the new order, bottom first. */
    @Override
    public void sortLayers(PluginAppAPI pluginApp, String notePath, int page, ReadableArray layerIds, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            List<Integer> ids = ids(layerIds);
            if (ids.size() != p.layers.size() || new HashSet<>(ids).size() != ids.size()) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            List<Layer> sorted = new ArrayList<>();
            for (int id : ids) {
                sorted.add(requireLayer(p, id));
            }
            p.layers.clear();
            p.layers.addAll(sorted);
            pageEdited(note, p);
            return ok(true);
        });
    }

    @Override
    public void clearLayerElements(PluginAppAPI pluginApp, String notePath, int page, int layerId, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            requireLayer(p, layerId);
            p.elements.removeIf(element -> element.getLayerNum() == layerId);
            pageEdited(note, p);
            return ok(true);
        });
    }

    @Override
    public void generateLayerPreviewImage(PluginAppAPI pluginApp, String filePath, int page, int layerId, String imagePath, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(filePath);
            Page p = page(note, page);
            requireLayer(p, layerId);
            checkImagePath(pluginApp, imagePath);
            if (!render(note, p, imagePath, note.width, note.height, false, false, layerId)) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            return ok(true);
        });
    }

    // Links, titles, keywords, text boxes, geometries

    private static <T extends Parcelable> T copyParcelable(T value, Parcelable.Creator<T> creator) {
        if (value == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The lassoed strokes: LASSO_ERROR_NO_LASSO when there is no lasso or it holds none. */
    private List<Element> lassoedStrokes() throws Fail {
        requireLasso();
        List<Element> strokes = new ArrayList<>();
        for (Element element : mLasso) {
            if (element.getType() == TYPE_STROKE && element.getStroke() != null) {
                strokes.add(element);
            }
        }
        if (strokes.isEmpty() || bounds(strokes) == null) {
            throw fail(PluginAPIError.LASSO_ERROR_NO_LASSO);
        }
        return strokes;
    }

    /**
     * Adds an element made by a lasso call (a title or link over the lassoed strokes) to the
     * lassoed page, on its current layer, and to the lasso. Its number.
     */
    private int addToLasso(Element element) {
        addElement(mOpenNote, mLassoPage, element, currentLayerId(mLassoPage));
        mLasso.add(element);
        sortInPageOrder(mLasso, mLassoPage);
        renumber(mOpenNote);
        return element.getTrailNumInPage();
    }

    /** The lassoed elements of the type (isText for text boxes). */
    private List<Element> lassoedOfType(int type) throws Fail {
        requireLasso();
        List<Element> found = new ArrayList<>();
        for (Element element : mLasso) {
            boolean match = type == TYPE_TEXT ? isText(element.getType()) : element.getType() == type;
            if (match) {
                found.add(element);
            }
        }
        return found;
    }

    /** Copies of the parts (get) of the lassoed elements of the type that have one. */
    private <T extends Parcelable> List<T> lassoedParts(int type, Function<Element, T> get, Parcelable.Creator<T> creator) throws Fail {
        List<T> parts = new ArrayList<>();
        for (Element element : lassoedOfType(type)) {
            if (get.apply(element) != null) {
                parts.add(copyParcelable(get.apply(element), creator));
            }
        }
        return parts;
    }

    private interface Apply<T> {
        void to(T part, ReadableMap map) throws Fail;
    }

    /**
     * Lays the map over the part (get) of every lassoed element of the type that has one, after
     * trying it on a fresh part (so a bad map changes nothing); the box follows. False when none.
     */
    private <T> boolean modifyLassoed(int type, Function<Element, T> get, T fresh, ReadableMap map, Apply<T> apply) throws Fail {
        List<Element> elements = lassoedOfType(type);
        apply.to(fresh, map);
        boolean changed = false;
        for (Element element : elements) {
            if (get.apply(element) != null) {
                apply.to(get.apply(element), map);
                changed = true;
            }
        }
        refitLassoBox();
        return changed;
    }

    /** After a lasso call changed the lassoed elements' rects: the box follows them. */
    private void refitLassoBox() {
        Rect box = bounds(mLasso);
        if (box != null) {
            mLassoBox = box;
        }
    }

    /**
     * Adds a new element of the type to the shown page, on its current layer; its number.
     */
    private int addToCurrentPage(Element element) throws Fail {
        Note note = openNote();
        Page page = currentPage();
        addElement(note, page, element, currentLayerId(page));
        pageEdited(note, page);
        return element.getTrailNumInPage();
    }

    /**
     * Link map: "rect" (required), "linkType", "destPath", "destPage", "style" (default 0 / null).
     * Adds a link element (type 600) to the shown page. Result: its number in the page.
     */
    @Override
    public void insertTextLink(PluginAppAPI pluginApp, ReadableMap link, RequestHostCallback callback) {
        answer(callback, () -> {
            openNote();
            if (!has(link, "rect")) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Link value = new Link();
            applyLink(value, link);
            Element element = new Element();
            element.setType(TYPE_LINK);
            element.setLink(value);
            return ok(addToCurrentPage(element));
        });
    }

    /**
     * Params map: "linkType", "destPath", "destPage", "style". Adds a link element over the
     * lassoed strokes (its rect their bounding box) and lassoes it too. Result: its number in the
     * page. LASSO_ERROR_NO_LASSO when no stroke is lassoed.
     */
    @Override
    public void setLassoStrokeLink(PluginAppAPI pluginApp, ReadableMap params, RequestHostCallback callback) {
        answer(callback, () -> {
            List<Element> strokes = lassoedStrokes();
            Link value = new Link();
            applyLink(value, params);
            value.setRect(bounds(strokes));
            Element element = new Element();
            element.setType(TYPE_LINK);
            element.setLink(value);
            return ok(addToLasso(element));
        });
    }

    @Override
    public void getLassoLinks(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(lassoedParts(TYPE_LINK, Element::getLink, Link.CREATOR)));
    }

    /** Sets the link map's keys on every lassoed link; false when none is lassoed. */
    @Override
    public void modifyLassoLink(PluginAppAPI pluginApp, ReadableMap link, RequestHostCallback callback) {
        answer(callback, () -> ok(modifyLassoed(TYPE_LINK, Element::getLink, new Link(), link, NoteAppHost::applyLink)));
    }

    /**
     * Title map: "style" (0 or more, default 0). Adds a title element (type 100) over the lassoed
     * strokes (its rect their bounding box) and lassoes it too. LASSO_ERROR_NO_LASSO when no
     * stroke is lassoed.
     */
    @Override
    public void setLassoTitle(PluginAppAPI pluginApp, ReadableMap titleParams, RequestHostCallback callback) {
        answer(callback, () -> {
            List<Element> strokes = lassoedStrokes();
            Title title = new Title();
            applyTitle(title, titleParams);
            title.setRect(bounds(strokes));
            Element element = new Element();
            element.setType(TYPE_TITLE);
            element.setTitle(title);
            addToLasso(element);
            return ok(true);
        });
    }

    /** The titles of the listed pages, page by page in the list's order. */
    @Override
    public void getTitles(PluginAppAPI pluginApp, String notePath, List<Integer> pageList, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            List<Page> pages = pages(note, pageList);
            List<Title> titles = new ArrayList<>();
            for (Page page : pages) {
                for (Element element : page.elements) {
                    if (element.getType() == TYPE_TITLE && element.getTitle() != null) {
                        titles.add(copyParcelable(element.getTitle(), Title.CREATOR));
                    }
                }
            }
            return ok(titles);
        });
    }

    private static List<Page> pages(Note note, List<Integer> pageList) throws Fail {
        if (pageList == null) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        List<Page> pages = new ArrayList<>();
        for (Integer index : pageList) {
            if (index == null) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            pages.add(page(note, index));
        }
        return pages;
    }

    @Override
    public void getLassoTitles(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(lassoedParts(TYPE_TITLE, Element::getTitle, Title.CREATOR)));
    }

    /** Sets the title map's "style" (and "rect") on every lassoed title; false when none. */
    @Override
    public void modifyLassoTitle(PluginAppAPI pluginApp, ReadableMap titleParams, RequestHostCallback callback) {
        answer(callback, () -> ok(modifyLassoed(TYPE_TITLE, Element::getTitle, new Title(), titleParams, NoteAppHost::applyTitle)));
    }

    /** Adds the keyword (not empty) to the page's keywords; its rect is null. */
    @Override
    public void insertKeyWord(PluginAppAPI pluginApp, String notePath, int page, String keyWord, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            if (TextUtils.isEmpty(keyWord)) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            KeyWord value = new KeyWord();
            value.setPage(page);
            value.setKeyword(keyWord);
            p.keywords.add(value);
            persist(note);
            return ok(true);
        });
    }

    /** The keywords of the listed pages, page by page in the list's order. */
    @Override
    public void getKeyWords(PluginAppAPI pluginApp, String notePath, List<Integer> pageList, RequestHostCallback callback) {
        answer(callback, () -> {
            List<KeyWord> keyWords = new ArrayList<>();
            for (Page page : pages(note(notePath), pageList)) {
                for (KeyWord keyWord : page.keywords) {
                    KeyWord copy = new KeyWord();
                    copy.setPage(keyWord.getPage());
                    copy.setKeyword(keyWord.getKeyword());
                    copy.setRect(keyWord.getRect() == null ? null : new Rect(keyWord.getRect()));
                    keyWords.add(copy);
                }
            }
            return ok(keyWords);
        });
    }

    /** index counts from 0 among the page's keywords, in the order they were inserted. */
    @Override
    public void deleteKeyWord(PluginAppAPI pluginApp, String notePath, int page, int index, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            if (index < 0 || index >= p.keywords.size()) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            p.keywords.remove(index);
            persist(note);
            return ok(true);
        });
    }

    /**
     * Text box map: "text" and "rect" (required), "fontSize" (above 0, default
     * DEFAULT_FONT_SIZE), "textAlign" (default 0). Adds a text element (type 500) to the shown
     * page.
     */
    @Override
    public void insertText(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            openNote();
            if (!has(map, "text") || !has(map, "rect")) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            TextBox textBox = new TextBox();
            textBox.setFontSize(DEFAULT_FONT_SIZE);
            applyText(textBox, map);
            Element element = new Element();
            element.setType(TYPE_TEXT);
            element.setTextBox(textBox);
            addToCurrentPage(element);
            return ok(true);
        });
    }

    @Override
    public void getLassoText(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(lassoedParts(TYPE_TEXT, Element::getTextBox, TextBox.CREATOR)));
    }

    /** Sets the text box map's keys on every lassoed text box; false when none is lassoed. */
    @Override
    public void modifyLassoText(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            boolean changed = modifyLassoed(TYPE_TEXT, Element::getTextBox, new TextBox(), map, NoteAppHost::applyText);
            if (changed) {
                String text = joinTexts(mLasso, "\n");
                if (!text.isEmpty()) {
                    mLastSelectedText = text;
                }
            }
            return ok(changed);
        });
    }

    /**
     * Geometry map (ConvertUtils' geometry keys); the pen defaults to the current pen. It needs
     * "points" or an ellipse radius above 0. Adds a geometry element (type 700) to the shown page.
     */
    @Override
    public void insertGeometry(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            openNote();
            Geometry geometry = new Geometry();
            geometry.setPenType(mPen.getPenType());
            geometry.setPenColor(mPen.getPenColor());
            geometry.setPenWidth(mPen.getPenWidth());
            applyGeometry(geometry, map);
            boolean hasPoints = geometry.getPoints() != null && geometry.getPoints().length >= 2;
            boolean hasEllipse = geometry.getEllipseMajorAxisRadius() > 0 || geometry.getEllipseMinorAxisRadius() > 0;
            if (!hasPoints && !hasEllipse) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Element element = new Element();
            element.setType(TYPE_GEOMETRY);
            element.setGeometry(geometry);
            addToCurrentPage(element);
            return ok(true);
        });
    }

    @Override
    public void getLassoGeometries(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(lassoedParts(TYPE_GEOMETRY, Element::getGeometry, Geometry.CREATOR)));
    }

    /** Sets the geometry map's keys on every lassoed geometry; false when none is lassoed. */
    @Override
    public void modifyLassoGeometry(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> ok(modifyLassoed(TYPE_GEOMETRY, Element::getGeometry, new Geometry(), map, NoteAppHost::applyGeometry)));
    }

    // The open document

    /**
     * Opens the note at the page (-1: the page it was last shown at). The note open before is
     * written to its file first, as the note app saves a note it closes.
     */
    @Override
    public void openFile(PluginAppAPI pluginApp, String path, int position, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(path);
            int page = position == -1 ? note.lastPage : position;
            page(note, page);
            if (mOpenNote != null && mOpenNote != note) {
                writeNote(mOpenNote);
            }
            clearLasso();
            if (mOpenNote != note) {
                mLastWritten = null;
            }
            mOpenNote = note;
            mCurrentPage = page;
            note.lastPage = page;
            return ok(true);
        });
    }

    @Override
    public void getCurrentFilePath(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(openNote().path));
    }

    @Override
    public void getCurrentPageNum(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            openNote();
            return ok(mCurrentPage);
        });
    }

    @Override
    public void jumpToPage(PluginAppAPI pluginApp, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            if (page < 0 || page >= note.pages.size()) {
                throw fail(PluginAPIError.JUMP_ERROR);
            }
            if (page != mCurrentPage) {
                clearLasso();
            }
            mCurrentPage = page;
            note.lastPage = page;
            return ok(true);
        });
    }

    @Override
    public void getCurrentTotalPages(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(openNote().pages.size()));
    }

    /** True while a note is open and the current layer of its page shown is visible. */
    @Override
    public void canHandwrite(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            if (mOpenNote == null || mCurrentPage >= mOpenNote.pages.size()) {
                return ok(false);
            }
            Page page = mOpenNote.pages.get(mCurrentPage);
            Layer layer = findLayer(page, currentLayerId(page));
            return ok(layer != null && layer.isVisible());
        });
    }

    @Override
    public void getPageDisplaySize(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            return ok(new SizeF(note.width, note.height));
        });
    }

    @Override
    public void saveCurrentNote(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(writeNote(openNote())));
    }

    /** Reads the open note back from its file: changes not saved are dropped. */
    @Override
    public void reloadFile(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            Note open = openNote();
            if (!new File(open.path).isFile()) {
                throw fail(PluginAPIError.FILE_NOT_EXISTS);
            }
            Note fresh = readNote(open.path);
            if (fresh == null) {
                throw fail(PluginAPIError.FILE_NOT_NOTE);
            }
            clearLasso();
            mLastWritten = null;
            mNotes.put(open.path, fresh);
            mOpenNote = fresh;
            mCurrentPage = Math.min(mCurrentPage, fresh.pages.size() - 1);
            fresh.lastPage = mCurrentPage;
            return ok(true);
        });
    }

    /**
     * The text of the text boxes that a lasso last selected (lassoElements, or a lasso whose text
     * modifyLassoText changed), one a line; "" before any.
     */
    @Override
    public void getLastSelectedText(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> ok(mLastSelectedText));
    }

    /** The text of the text boxes of the open note's page, in page order, one a line. */
    @Override
    public void getCurrentDocText(PluginAppAPI pluginApp, int page, RequestHostCallback callback) {
        answer(callback, () -> ok(joinTexts(openPage(page).elements, "\n")));
    }

    // Note files and pages

    /**
     * Map: "notePath" (required; a ".note" path that FileUtils.isValidPath accepts and no file
     * holds yet), "template" (default DEFAULT_TEMPLATE), "pageCount" (1 to MAX_PAGES, default 1),
     * "isHorizontal" (default false), "noteType" and "machineType" (default 0).
     */
    @Override
    public void createNote(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            String path = optString(map, "notePath", null);
            if (TextUtils.isEmpty(path)) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            if (!FileUtils.isValidPath(mContext, pluginApp, path, ".note")) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            if (new File(path).exists()) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            int pageCount = optInt(map, "pageCount", 1);
            if (pageCount < 1 || pageCount > MAX_PAGES) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Template template = resolveTemplate(optString(map, "template", DEFAULT_TEMPLATE));
            Note note = new Note(key(path));
            note.horizontal = optBoolean(map, "isHorizontal", false);
            note.width = note.horizontal ? PAGE_HEIGHT : PAGE_WIDTH;
            note.height = note.horizontal ? PAGE_WIDTH : PAGE_HEIGHT;
            note.noteType = optInt(map, "noteType", 0);
            note.machineType = optInt(map, "machineType", 0);
            for (int i = 0; i < pageCount; i++) {
                note.pages.add(newPage(template));
            }
            renumber(note);
            if (!writeNote(note)) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            mNotes.put(note.path, note);
            return ok(true);
        });
    }

    /**
     * Map: "notePath" (required), "page" (the index the new page takes, 0 to the page count;
     * default the page count, that is at the end), "template" (default the template of the page
     * before it, or of the first page).
     */
    @Override
    public void insertNotePage(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(optString(map, "notePath", null));
            int index = optInt(map, "page", note.pages.size());
            if (index < 0 || index > note.pages.size()) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Template template = has(map, "template") ? resolveTemplate(map.getString("template"))
                    : templateOf(note.pages.get(Math.max(0, index - 1)));
            note.pages.add(index, newPage(template));
            if (note == mOpenNote && index <= mCurrentPage) {
                mCurrentPage++;
                note.lastPage = mCurrentPage;
            } else if (note != mOpenNote && index <= note.lastPage) {
                note.lastPage++;
            }
            renumber(note);
            persist(note);
            return ok(true);
        });
    }

    /** Removes the page; a note keeps at least one page. */
    @Override
    public void removeNotePage(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page removed = page(note, page);
            if (note.pages.size() == 1) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            note.pages.remove(page);
            if (removed == mLassoPage) {
                clearLasso();
            }
            if (note == mOpenNote) {
                if (page < mCurrentPage) {
                    mCurrentPage--;
                } else if (mCurrentPage >= note.pages.size()) {
                    mCurrentPage = note.pages.size() - 1;
                }
                note.lastPage = mCurrentPage;
            } else if (page < note.lastPage || note.lastPage >= note.pages.size()) {
                note.lastPage = Math.max(0, note.lastPage - 1);
            }
            renumber(note);
            persist(note);
            return ok(true);
        });
    }

    @Override
    public void getNoteTotalPageNum(PluginAppAPI pluginApp, String notePath, RequestHostCallback callback) {
        answer(callback, () -> ok(note(notePath).pages.size()));
    }

    @Override
    public void getPageSize(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            page(note, page);
            return ok(new SizeF(note.width, note.height));
        });
    }

    @Override
    public void getFileMachineType(PluginAppAPI pluginApp, String notePath, RequestHostCallback callback) {
        answer(callback, () -> ok(note(notePath).machineType));
    }

    @Override
    public void getNoteType(PluginAppAPI pluginApp, String notePath, RequestHostCallback callback) {
        answer(callback, () -> ok(note(notePath).noteType));
    }

    @Override
    public void getNotePageTemplate(PluginAppAPI pluginApp, String notePath, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Page p = page(note(notePath), page);
            NoteStyle style = new NoteStyle();
            style.setName(p.template);
            style.setType(p.templateType);
            style.setPath(p.templatePath);
            return ok(style);
        });
    }

    // Images

    /** FILE_PATH_WRONG unless FileUtils.isValidPath accepts the image path (.png, .jpg, .jpeg). */
    private void checkImagePath(PluginAppAPI pluginApp, String path) throws Fail {
        if (!FileUtils.isValidPath(mContext, pluginApp, path, Arrays.asList(".png", ".jpg", ".jpeg"))) {
            throw fail(PluginAPIError.FILE_PATH_WRONG);
        }
    }

    private static void checkImageSize(int width, int height) throws Fail {
        if (width <= 0 || height <= 0 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
    }

    /**
     * Draws the page at width x height to path: its template (when template), its inserted
     * images and the elements of its visible layers (or, when onlyLayer is set, that layer's
     * elements alone and nothing else), and its marks (when marks).
     */
    private boolean render(Note note, Page page, String path, int width, int height, boolean template, boolean marks, Integer onlyLayer) {
        Bitmap bitmap = PlainPageRenderer.blank(width, height);
        Canvas canvas = new Canvas(bitmap);
        float sx = (float) width / note.width;
        float sy = (float) height / note.height;
        canvas.scale(sx, sy);
        float line = 2f / Math.min(sx, sy);
        if (template) {
            mRenderer.drawTemplate(canvas, page.template, page.templateType, page.templatePath, note.horizontal, note.width, note.height);
        }
        if (onlyLayer == null) {
            for (PageImage image : page.images) {
                PlainPageRenderer.drawImage(canvas, image.path, image.rect);
            }
        }
        for (Layer layer : page.layers) {
            boolean draw = onlyLayer == null ? layer.isVisible() : layer.getLayerId() == onlyLayer;
            if (!draw) {
                continue;
            }
            for (Element element : page.elements) {
                if (element.getLayerNum() == layer.getLayerId()) {
                    PlainPageRenderer.drawElement(canvas, element, line, GEOMETRY_TYPE_FILL);
                }
            }
        }
        if (marks) {
            for (Element mark : page.marks) {
                PlainPageRenderer.drawElement(canvas, mark, line, GEOMETRY_TYPE_FILL);
            }
        }
        return PlainPageRenderer.write(bitmap, path);
    }

    /**
     * Map: "notePath", "page" (its index) and "pngPath" (a ".png" path that FileUtils.isValidPath
     * accepts), all required. Writes the page (template, images, visible layers, marks) at the
     * note's page size.
     */
    @Override
    public void generateNotePng(PluginAppAPI pluginApp, ReadableMap map, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(optString(map, "notePath", null));
            if (!has(map, "page")) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Page page = page(note, map.getInt("page"));
            String pngPath = optString(map, "pngPath", null);
            if (!FileUtils.isValidPath(mContext, pluginApp, pngPath, ".png")) {
                throw fail(PluginAPIError.FILE_PATH_WRONG);
            }
            return ok(render(note, page, pngPath, note.width, note.height, true, true, null));
        });
    }

    @Override
    public void generateNoteTemplatePng(PluginAppAPI pluginApp, String notePath, int page, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            checkImagePath(pluginApp, path);
            Bitmap bitmap = PlainPageRenderer.blank(note.width, note.height);
            mRenderer.drawTemplate(new Canvas(bitmap), p.template, p.templateType, p.templatePath, note.horizontal, note.width, note.height);
            return ok(PlainPageRenderer.write(bitmap, path));
        });
    }

    /**
     * The page at position of the open note, at size (null: the page size); type 0 the page
     * (template, images, visible layers), type 1 the page with its marks.
     */
    @Override
    public void generateCurrentDocImage(PluginAppAPI pluginApp, int position, String path, SizeF size, int type, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            Page page = page(note, position);
            if (type != 0 && type != 1) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            checkImagePath(pluginApp, path);
            int width = size == null ? note.width : Math.round(size.getWidth());
            int height = size == null ? note.height : Math.round(size.getHeight());
            checkImageSize(width, height);
            return ok(render(note, page, path, width, height, true, type == 1, null));
        });
    }

    /**
     * Places the image (PNG, JPEG or WEBP; else FILE_TYPE_WRONG) on the shown page, centred, at
     * its own size or scaled down to fit the page. Images are kept apart from the numbered
     * elements (no element type carries a picture), by path, and drawn in the page's images.
     */
    @Override
    public void insertImage(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            Page page = currentPage();
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                throw fail(PluginAPIError.FILE_NOT_EXISTS);
            }
            if (FileUtils.getImageFormat(path).isEmpty()) {
                throw fail(PluginAPIError.FILE_TYPE_WRONG);
            }
            int width = note.width / 2;
            int height = note.height / 2;
            Bitmap image = PlainPageRenderer.decodeFile(path);
            if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                width = image.getWidth();
                height = image.getHeight();
            }
            float scale = Math.min(1f, Math.min((float) note.width / width, (float) note.height / height));
            int w = Math.max(1, Math.round(width * scale));
            int h = Math.max(1, Math.round(height * scale));
            int left = (note.width - w) / 2;
            int top = (note.height - h) / 2;
            page.images.add(new PageImage(key(path), new Rect(left, top, left + w, top + h)));
            pageEdited(note, page);
            return ok(true);
        });
    }

    // Marks and five stars

    /**
     * Adds a five-star mark to the shown page: a stroke (in the current pen) through the points
     * ({x, y} maps, at least 2). Marks are kept apart from the numbered elements; the five star is
     * the only mark this stand-in makes.
     */
    @Override
    public void insertFiveStar(PluginAppAPI pluginApp, ReadableArray pointArray, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            Page page = currentPage();
            float[] points = pointsOf(pointArray);
            if (points.length < 4) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            int[] intPoints = new int[points.length];
            for (int i = 0; i < points.length; i++) {
                intPoints[i] = Math.round(points[i]);
            }
            Stroke stroke = new Stroke();
            stroke.setPenType(mPen.getPenType());
            stroke.setPenColor(mPen.getPenColor());
            stroke.setPenWidth(mPen.getPenWidth());
            stroke.setPoints(intPoints);
            Element mark = new Element();
            mark.setUUID(UUID.randomUUID().toString());
            mark.setType(TYPE_STROKE);
            mark.setStroke(stroke);
            page.marks.add(mark);
            renumber(note);
            persist(note);
            return ok(true);
        });
    }

    /** The indexes of the note's pages that hold a mark. */
    private List<Integer> markPages(String path) throws Fail {
        Note note = note(path);
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < note.pages.size(); i++) {
            if (!note.pages.get(i).marks.isEmpty()) {
                pages.add(i);
            }
        }
        return pages;
    }

    @Override
    public void searchFiveStars(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> ok(markPages(path)));
    }

    @Override
    public void getMarkPages(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> ok(markPages(path)));
    }

    @Override
    public void clearMarkElements(PluginAppAPI pluginApp, String filePath, int page, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(filePath);
            page(note, page).marks.clear();
            persist(note);
            return ok(true);
        });
    }

    /** The page's marks alone on white, at size (null: the page size). */
    @Override
    public void generateMarkThumbnails(PluginAppAPI pluginApp, String notePath, int page, String path, SizeF size, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = note(notePath);
            Page p = page(note, page);
            checkImagePath(pluginApp, path);
            int width = size == null ? note.width : Math.round(size.getWidth());
            int height = size == null ? note.height : Math.round(size.getHeight());
            checkImageSize(width, height);
            Bitmap bitmap = PlainPageRenderer.blank(width, height);
            Canvas canvas = new Canvas(bitmap);
            float sx = (float) width / note.width;
            float sy = (float) height / note.height;
            canvas.scale(sx, sy);
            for (Element mark : p.marks) {
                PlainPageRenderer.drawElement(canvas, mark, 2f / Math.min(sx, sy), GEOMETRY_TYPE_FILL);
            }
            return ok(PlainPageRenderer.write(bitmap, path));
        });
    }

    // Events, pen, recognition, fill

    /** Keeps the listener: event name to (id to register type). */
    @Override
    public synchronized void registerPenUpListener(PluginAppAPI pluginApp, double id, String event, int registerType) {
        String name = String.valueOf(event);
        Map<Double, Integer> ids = mListeners.get(name);
        if (ids == null) {
            ids = new LinkedHashMap<>();
            mListeners.put(name, ids);
        }
        ids.put(id, registerType);
    }

    @Override
    public synchronized void unregisterPenUpListener(PluginAppAPI pluginApp, double id, String event) {
        String name = String.valueOf(event);
        Map<Double, Integer> ids = mListeners.get(name);
        if (ids != null) {
            ids.remove(id);
            if (ids.isEmpty()) {
                mListeners.remove(name);
            }
        }
    }

    /**
     * The listeners registered and not unregistered: event name to (listener id to register
     * type), in registration order; a copy.
     */
    public synchronized Map<String, Map<Double, Integer>> getEventListeners() {
        Map<String, Map<Double, Integer>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Double, Integer>> entry : mListeners.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    /** The pen the user has chosen (as the note app's toolbar would set it); getPenInfo answers it. */
    public synchronized void setPen(int penType, int penColor, int penWidth) {
        mPen.setPenType(penType);
        mPen.setPenColor(penColor);
        mPen.setPenWidth(penWidth);
    }

    @Override
    public void getPenInfo(PluginAppAPI pluginApp, RequestHostCallback callback) {
        answer(callback, () -> {
            PenInfo pen = new PenInfo();
            pen.setPenType(mPen.getPenType());
            pen.setPenColor(mPen.getPenColor());
            pen.setPenWidth(mPen.getPenWidth());
            return ok(pen);
        });
    }

    /**
     * The recognition engine is not rebuilt: the text is that of the text boxes among the
     * elements (maps resolved by "uuid"), in order, one a line, of those whose box meets the page
     * of the given size (width and height above 0); strokes, which it cannot read, add nothing.
     * It answers at once, so nothing is ever pending.
     */
    @Override
    public void recognizeElements(PluginAppAPI pluginApp, ReadableArray array, SizeF size, RequestHostCallback callback) {
        answer(callback, () -> {
            if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Rect pageRect = new Rect(0, 0, (int) Math.ceil(size.getWidth()), (int) Math.ceil(size.getHeight()));
            List<Element> read = new ArrayList<>();
            for (Element element : elementsFromArray(pluginApp, array)) {
                Rect box = bounds(element);
                if (box != null && Rect.intersects(pageRect, box)) {
                    read.add(element);
                }
            }
            return ok(joinTexts(read, "\n"));
        });
    }

    /** Recognition answers at once, so there is nothing pending to cancel: the result is false. */
    @Override
    public void cancelRecognize(PluginAppAPI pluginApp, RequestHostCallback callback) {
        callback.onResponse(ok(false));
    }

    /**
     * The region around the point is the smallest bounding box, containing it and of some area,
     * of the shown page's elements on visible layers (fills aside). It is filled: a geometry
     * element (type 700) of geometry type GEOMETRY_TYPE_FILL in fillColor, whose points run round
     * that box, on the current layer. False (nothing added) when no element encloses the point;
     * API_PARAMS_INVALID for a point off the page.
     */
    @Override
    public void fillRegionByPoint(PluginAppAPI pluginApp, ReadableMap point, int fillColor, RequestHostCallback callback) {
        answer(callback, () -> {
            Note note = openNote();
            Page page = currentPage();
            if (!has(point, "x") || !has(point, "y")) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            double x = point.getDouble("x");
            double y = point.getDouble("y");
            if (x < 0 || y < 0 || x > note.width || y > note.height) {
                throw fail(PluginAPIError.API_PARAMS_INVALID);
            }
            Rect region = null;
            for (Element element : page.elements) {
                Geometry geometry = element.getGeometry();
                if (!isShown(page, element) || (geometry != null && geometry.getType() == GEOMETRY_TYPE_FILL)) {
                    continue;
                }
                Rect box = bounds(element);
                if (box == null || box.width() == 0 || box.height() == 0
                        || x < box.left || x > box.right || y < box.top || y > box.bottom) {
                    continue;
                }
                if (region == null || (long) box.width() * box.height() < (long) region.width() * region.height()) {
                    region = box;
                }
            }
            if (region == null) {
                return ok(false);
            }
            Geometry fill = new Geometry();
            fill.setType(GEOMETRY_TYPE_FILL);
            fill.setPenType(mPen.getPenType());
            fill.setPenColor(fillColor);
            fill.setPenWidth(0);
            fill.setPoints(new float[]{region.left, region.top, region.right, region.top, region.right, region.bottom,
                    region.left, region.bottom, region.left, region.top});
            Element element = new Element();
            element.setType(TYPE_GEOMETRY);
            element.setGeometry(fill);
            addToCurrentPage(element);
            return ok(true);
        });
    }

    // Locked paths

    /**
     * Gives the path (a file or directory; everything under it shares it) a password, as the
     * user would in the note app, and locks it; a null or empty password takes it away.
     */
    public synchronized void setPathPassword(String path, String password) {
        String key = key(path);
        mUnlocked.remove(key);
        if (TextUtils.isEmpty(password)) {
            mPasswords.remove(key);
        } else {
            mPasswords.put(key, password);
        }
    }

    /** The nearest path at or above key that has a password, or null. */
    private String protectedPath(String key) {
        for (File file = new File(key); file != null; file = file.getParentFile()) {
            if (mPasswords.containsKey(file.getPath())) {
                return file.getPath();
            }
        }
        return null;
    }

    private int encryptionStatus(String key) {
        String owner = protectedPath(key);
        if (owner == null) {
            return ENCRYPTION_NONE;
        }
        return mUnlocked.contains(owner) ? ENCRYPTION_UNLOCKED : ENCRYPTION_LOCKED;
    }

    private static String existingKey(String path) throws Fail {
        if (TextUtils.isEmpty(path)) {
            throw fail(PluginAPIError.API_PARAMS_INVALID);
        }
        if (!new File(path).exists()) {
            throw fail(PluginAPIError.FILE_NOT_EXISTS);
        }
        return key(path);
    }

    /** ENCRYPTION_NONE, ENCRYPTION_LOCKED or ENCRYPTION_UNLOCKED. */
    @Override
    public void getPathEncryptionStatus(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> ok(encryptionStatus(existingKey(path))));
    }

    /** True when the password is the path's (it is then unlocked) or the path has none. */
    @Override
    public void unlockPathWithPassword(PluginAppAPI pluginApp, String path, String password, RequestHostCallback callback) {
        answer(callback, () -> {
            String owner = protectedPath(existingKey(path));
            if (owner == null) {
                return ok(true);
            }
            if (!mPasswords.get(owner).equals(password)) {
                return ok(false);
            }
            mUnlocked.add(owner);
            return ok(true);
        });
    }

    /** Locks the path's password holder again; false when the path has no password. */
    @Override
    public void lockPathAccess(PluginAppAPI pluginApp, String path, RequestHostCallback callback) {
        answer(callback, () -> {
            String owner = protectedPath(existingKey(path));
            if (owner == null) {
                return ok(false);
            }
            mUnlocked.remove(owner);
            return ok(true);
        });
    }
}
