/*
 * Checks layers, the open document, note files and pages through api, against the two-page note
 * that HostTestBase creates at notePath and opens at page 0. layerIds and template pull single
 * fields out of getLayers and getNotePageTemplate answers. The tests first build state with a
 * series of calls and then read it back, so each test depends on the order of its own steps. The
 * later tests fix which error each note call gives for a missing file, a file that is no note, and
 * bad open or jump arguments, and which check comes first.
 */
package com.gartelix.supernote.pluginlib;

import static com.gartelix.supernote.plugincommon.error.PluginAPIError.API_PARAMS_INVALID;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.FILE_NOT_EXISTS;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.FILE_NOT_NOTE;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.JUMP_ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Promise;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/** Layers, the open document, note files and pages. */
public class HostNoteTest extends HostTestBase {

    /**
     * Keeps the layerId of each layer in the order getLayers returns them.
     */
    private List<Object> layerIds(String path, int page) {
        List<Object> ids = new ArrayList<>();
        for (Object layer : asList(result(call(p -> api.getLayers(path, page, p))))) {
            ids.add(asMap(layer).get("layerId"));
        }
        return ids;
    }

    private Object template(String path, int page) {
        return asMap(result(call(p -> api.getNotePageTemplate(path, page, p)))).get("name");
    }

    @Test
    public void layers() {
        assertEquals(true, result(call(p -> api.insertLayer(notePath, 1, map("layerId", 1, "name", "Ink", "isCurrent", true), p))));
        assertEquals(true, result(call(p -> api.insertLayer(notePath, 1, map("layerId", 5), p))));
        // Layers are per page: inserting layers 1 and 5 on page 1 leaves page 0 with layer 0 only.
        assertEquals(Arrays.asList(0), layerIds(notePath, 0));

        // The answer lists only the ids changed: layer 5 exists, layer 9 does not, so the result
        // is [5].
        assertEquals(Arrays.asList(5), result(call(p -> api.modifyLayers(notePath, 1,
                array(map("layerId", 5, "name", "Top", "isVisible", false), map("layerId", 9)), p))));
        // Page 1 holds layers 0, 1 and 5 in that order, so index 2 is layer 5, with name and
        // visibility changed and isCurrent false.
        assertEquals(Map.of("layerId", 5, "name", "Top", "isVisible", false, "isCurrent", false),
                asList(result(call(p -> api.getLayers(notePath, 1, p)))).get(2));
        assertEquals(true, result(call(p -> api.sortLayers(notePath, 1, array(5, 0, 1), p))));
        assertEquals(Arrays.asList(5, 0, 1), layerIds(notePath, 1));

        String a = stroke(10, 10, 90, 90);
        String b = stroke(20, 20, 30, 30);
        // Stroke a goes on layer 1 and stroke b on layer 5, so clearing and deleting layers can be
        // told apart.
        result(call(p -> api.insertElements(notePath, 1, array(map("uuid", a, "layerNum", 1), map("uuid", b, "layerNum", 5)), p)));
        String png = file("layer.png");
        assertEquals(true, result(call(p -> api.generateLayerPreviewImage(notePath, 1, 1, png, p))));
        assertPng(png);
        assertEquals(true, result(call(p -> api.clearLayerElements(notePath, 1, 1, p))));
        // Clearing layer 1 removes a, leaving b as the page's first element.
        assertArrayEquals(new int[]{20, 20, 30, 30}, pointsOf(elements(notePath, 1).get(0)));
        // Deleting layer 5 takes b with it, so page 1 ends with no elements and layers 0 and 1.
        assertEquals(true, result(call(p -> api.deleteLayers(notePath, 1, array(5), p))));
        assertEquals(Arrays.asList(0, 1), layerIds(notePath, 1));
        assertEquals(0, count(notePath, 1));
    }

    @Test
    public void theOpenDocument() {
        // The element from createElement(500) is given a textBox and inserted on page 1, whose
        // text getCurrentDocText then reads.
        String text = uuid(result(call(p -> api.createElement(500, p))));
        result(call(p -> api.insertPageElements(array(map("uuid", text, "textBox",
                map("text", "hello", "rect", rect(10, 10, 200, 60)))), 1, null, p)));
        assertEquals("hello", result(call(p -> api.getCurrentDocText(1, p))));
        assertEquals(true, result(call(p -> api.jumpToPage(1, p))));
        assertEquals(1, result(call(api::getCurrentPageNum)));
        // Before any lasso the last selected text is empty; lassoing a rect that holds the text
        // box makes it "hello".
        assertEquals("", result(call(api::getLastSelectedText)));
        result(call(p -> api.lassoElements(rect(0, 0, 300, 300), p)));
        assertEquals("hello", result(call(api::getLastSelectedText)));
        assertEquals(true, result(call(api::saveCurrentNote)));

        // This stroke is inserted after the save, so reloadFile drops it: the total goes from 2
        // back to 1 and the page stays 1.
        insertOnPage(new double[]{1, 1, 2, 2});
        assertEquals(2, count(notePath, 1) + count(notePath, 0));
        assertEquals(true, result(call(api::reloadFile)));
        assertEquals(1, count(notePath, 1) + count(notePath, 0));
        assertEquals(1, result(call(api::getCurrentPageNum)));

        String other = file("b.note");
        // A horizontal three-page note, opened at page 2; its display size 1872x1404 is the
        // portrait 1404x1872 swapped.
        result(call(p -> api.createNote(map("notePath", other, "pageCount", 3, "isHorizontal", true), p)));
        assertEquals(true, result(call(p -> api.openFile(other, 2, p))));
        assertEquals(new File(other).getAbsolutePath(), result(call(api::getCurrentFilePath)));
        assertEquals(3, result(call(api::getCurrentTotalPages)));
        assertEquals(2, result(call(api::getCurrentPageNum)));
        assertEquals(Map.of("width", 1872, "height", 1404), result(call(api::getPageDisplaySize)));
        assertEquals(true, result(call(api::canHandwrite)));
        // Hiding the only layer of the open page turns canHandwrite false.
        result(call(p -> api.modifyLayers(other, 2, array(map("layerId", 0, "isVisible", false)), p)));
        assertEquals(false, result(call(api::canHandwrite)));

        // Page -1 is accepted and here lands on page 1, where notePath was shown before the
        // switch.
        assertEquals(true, result(call(p -> api.openFile(notePath, -1, p))));
        assertEquals(notePath, result(call(api::getCurrentFilePath)));
        assertEquals(1, result(call(api::getCurrentPageNum)));
    }

    @Test
    public void noteFilesAndPages() {
        String c = file("notes/c.note");
        // A note in a subfolder, with template, orientation, note type and machine type all given,
        // so each can be read back below.
        assertEquals(true, result(call(p -> api.createNote(map("notePath", c, "pageCount", 2, "template", "5mm_dots",
                "isHorizontal", true, "noteType", 1, "machineType", 3), p))));
        assertEquals(2, result(call(p -> api.getNoteTotalPageNum(c, p))));
        assertEquals(true, result(call(p -> api.insertNotePage(map("notePath", c, "page", 0, "template", "white"), p))));
        // With no page given a page is still added, making four.
        assertEquals(true, result(call(p -> api.insertNotePage(map("notePath", c), p))));
        assertEquals(4, result(call(p -> api.getNoteTotalPageNum(c, p))));
        // The page inserted at 0 carries the template white with type 0.
        assertEquals(Map.of("name", "white", "type", 0), withoutPath(result(call(p -> api.getNotePageTemplate(c, 0, p)))));
        // Removing that page brings page 0 back to the created template 5mm_dots.
        assertEquals(true, result(call(p -> api.removeNotePage(c, 0, p))));
        assertEquals(3, result(call(p -> api.getNoteTotalPageNum(c, p))));
        assertEquals("5mm_dots", template(c, 0));
        assertEquals(Map.of("width", 1872, "height", 1404), result(call(p -> api.getPageSize(c, 2, p))));
        // notePath was created with no orientation and comes back portrait, while c is horizontal.
        assertEquals(Map.of("width", 1404, "height", 1872), result(call(p -> api.getPageSize(notePath, 0, p))));
        assertEquals(3, result(call(p -> api.getFileMachineType(c, p))));
        assertEquals(1, result(call(p -> api.getNoteType(c, p))));
        // notePath was created without noteType and reads 0.
        assertEquals(0, result(call(p -> api.getNoteType(notePath, p))));
    }

    /**
     * Removes "path" and asserts it was absent or null, so the rest can be compared with Map.of,
     * which holds no nulls.
     */
    private static Map<String, Object> withoutPath(Object style) {
        Map<String, Object> map = asMap(style);
        assertEquals(null, map.remove("path"));
        return map;
    }

    @Test
    public void missingNoteFilesAnswerFileNotExists() {
        String gone = file("gone.note");
        // Each entry turns a note path into a call; the other arguments, such as empty refs or
        // arrays, do not change the expected FILE_NOT_EXISTS.
        List<Function<String, Consumer<Promise>>> calls = Arrays.asList(
                n -> p -> api.getElements(0, n, p), n -> p -> api.getElement(n, 0, 0, p),
                n -> p -> api.getElementCounts(n, 0, p), n -> p -> api.getElementNumList(n, 0, p),
                n -> p -> api.insertElements(n, 0, refs(), p), n -> p -> api.replaceElements(n, 0, refs(), p),
                n -> p -> api.modifyElements(n, 0, refs(), p), n -> p -> api.deleteElements(n, 0, array(0), p),
                n -> p -> api.getLayers(n, 0, p), n -> p -> api.insertLayer(n, 0, map(), p),
                n -> p -> api.modifyLayers(n, 0, array(), p), n -> p -> api.deleteLayers(n, 0, array(), p),
                n -> p -> api.sortLayers(n, 0, array(0), p),
                n -> p -> api.generateLayerPreviewImage(n, 0, 0, "/tmp/l.png", p), // the note before the path
                n -> p -> api.removeNotePage(n, 0, p), n -> p -> api.getPageSize(n, 0, p),
                n -> p -> api.getFileMachineType(n, p), n -> p -> api.getNoteType(n, p),
                n -> p -> api.getNotePageTemplate(n, 0, p));
        // Every call gets the same missing note and must answer FILE_NOT_EXISTS.
        for (Function<String, Consumer<Promise>> noteCall : calls) {
            assertError(FILE_NOT_EXISTS, call(noteCall.apply(gone)));
        }
    }

    @Test
    public void filesThatAreNoNotesAnswerFileNotNote() throws Exception {
        String txt = file("x.txt");
        // Same text written under a .txt and a .note name; both answer FILE_NOT_NOTE, so the
        // content is read and not only the name.
        Files.write(new File(txt).toPath(), "text".getBytes());
        String fake = file("fake.note");
        Files.write(new File(fake).toPath(), "text".getBytes());
        for (String path : new String[]{txt, fake}) {
            assertError(FILE_NOT_NOTE, call(p -> api.getElements(0, path, p)));
            assertError(FILE_NOT_NOTE, call(p -> api.getLayers(path, 0, p)));
            assertError(FILE_NOT_NOTE, call(p -> api.generateLayerPreviewImage(path, 0, 0, file("l.png"), p)));
            assertError(FILE_NOT_NOTE, call(p -> api.clearLayerElements(path, 0, 0, p)));
        }
        // these two look at the name before the file
        assertError(FILE_NOT_NOTE, call(p -> api.clearLayerElements(file("none.txt"), 0, 0, p)));
        // For the same missing .txt path the preview answers FILE_NOT_EXISTS, unlike
        // clearLayerElements.
        assertError(FILE_NOT_EXISTS, call(p -> api.generateLayerPreviewImage(file("none.txt"), 0, 0, file("l.png"), p)));
    }

    @Test
    public void openingAndJumpingCheckTheirArguments() {
        // An empty or null path, page -2, and page 2 of a two-page note are all refused.
        assertError(API_PARAMS_INVALID, call(p -> api.openFile("", 0, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.openFile(null, 0, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.openFile(notePath, -2, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.openFile(notePath, 2, p)));
        // Both refused jumps leave the page at 0.
        assertError(JUMP_ERROR, call(p -> api.jumpToPage(-0.5, p)));
        assertError(JUMP_ERROR, call(p -> api.jumpToPage(2, p)));
        assertEquals(0, result(call(api::getCurrentPageNum)));
        // 1.9 is taken and lands on page 1, so the fraction is dropped; -0.5 is refused, though
        // dropping its fraction would give 0.
        assertEquals(true, result(call(p -> api.jumpToPage(1.9, p))));
        assertEquals(1, result(call(api::getCurrentPageNum)));
    }
}
