package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.Promise;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Issue 5, jobs 18, 23 and 24: keywords, images, marks and five stars of a note's pages. */
public class NotePagesTest extends HostTestBase {
    private static final int FILE_PATH_WRONG = 301;
    private static final int FILE_NOT_EXISTS = 302;

    @Test
    public void keywordsAreInsertedListedPerPageAndDeleted() {
        assertEquals(true, result(call(p -> api.insertKeyWord(notePath, 1, "alpha", p))));
        assertEquals(true, result(call(p -> api.insertKeyWord(notePath, 1, "beta", p))));
        assertEquals(List.of(keyword(1, "alpha"), keyword(1, "beta")),
                result(call(p -> api.getKeyWords(notePath, array(0, 1), p))));

        assertEquals(true, result(call(p -> api.deleteKeyWord(notePath, 1, 0, p))));
        assertEquals(List.of(keyword(1, "beta")), result(call(p -> api.getKeyWords(notePath, array(1), p))));
        assertEquals(List.of(), result(call(p -> api.getKeyWords(notePath, array(0), p))));
    }

    @Test
    public void pagesTemplatesAndTheOpenDocumentAreDrawnAndImagesInserted() {
        String page = file("page.png");
        assertEquals(true, result(call(p -> api.generateNotePng(map("notePath", notePath, "page", 0, "pngPath", page), p))));
        assertPng(page, 1404, 1872);
        String template = file("template.png");
        assertEquals(true, result(call(p -> api.generateNoteTemplatePng(notePath, 1, template, p))));
        assertPng(template, 1404, 1872);
        String doc = file("doc.png");
        assertEquals(true, result(call(p -> api.generateCurrentDocImage(1, doc, map("width", 300, "height", 400), 1, p))));
        assertPng(doc, 300, 400);

        assertEquals(true, result(call(p -> api.insertImage(page, p))));
    }

    @Test
    public void fiveStarsAreMarksThatAreFoundDrawnAndCleared() {
        assertEquals(true, result(call(p -> api.jumpToPage(1, p))));
        assertEquals(true, result(call(p -> api.insertFiveStar(points(100, 100, 200, 50, 300, 100, 120, 160), p))));
        assertEquals(List.of(1), result(call(p -> api.searchFiveStars(notePath, p))));
        assertEquals(List.of(1), result(call(p -> api.getMarkPages(notePath, p))));
        String thumb = file("marks.png");
        assertEquals(true, result(call(p -> api.generateMarkThumbnails(notePath, 1, thumb, map("width", 200, "height", 300), p))));
        assertPng(thumb, 200, 300);

        assertEquals(true, result(call(p -> api.clearMarkElements(notePath, 1, p))));
        assertEquals(List.of(), result(call(p -> api.searchFiveStars(notePath, p))));
        assertEquals(List.of(), result(call(p -> api.getMarkPages(notePath, p))));
    }

    /** A note or image that is not there is refused before the host is asked. */
    @Test
    public void missingFilesAreRefused() {
        String missing = file("missing.note");
        String png = file("m.png");
        List<Consumer<Promise>> calls = Arrays.asList(
                p -> api.insertKeyWord(missing, 0, "k", p),
                p -> api.deleteKeyWord(missing, 0, 0, p),
                p -> api.generateNoteTemplatePng(missing, 0, png, p),
                p -> api.generateMarkThumbnails(missing, 0, "/tmp/x.png", null, p), // the note is checked first
                p -> api.insertImage(file("missing.png"), p),
                p -> api.searchFiveStars(missing, p),
                p -> api.getMarkPages(missing, p),
                p -> api.clearMarkElements(missing, 0, p));
        for (int i = 0; i < calls.size(); i++) {
            assertEquals("call " + i, FILE_NOT_EXISTS, errorCode(call(calls.get(i))));
        }
        assertFalse(new File(png).exists());
    }

    /** Images go only to ".png" paths that isValidPath accepts (the host would also write a .jpg). */
    @Test
    public void imagesGoOnlyToPngPathsOfThePlugin() {
        String jpg = file("x.jpg");
        List<Consumer<Promise>> calls = Arrays.asList(
                p -> api.generateNoteTemplatePng(notePath, 0, jpg, p),
                p -> api.generateNoteTemplatePng(notePath, 0, "/tmp/x.png", p),
                p -> api.generateCurrentDocImage(0, jpg, null, 0, p),
                p -> api.generateCurrentDocImage(0, "/tmp/x.png", null, 0, p),
                p -> api.generateMarkThumbnails(notePath, 0, jpg, null, p),
                p -> api.generateMarkThumbnails(notePath, 0, "/tmp/x.png", null, p));
        for (int i = 0; i < calls.size(); i++) {
            assertEquals("call " + i, FILE_PATH_WRONG, errorCode(call(calls.get(i))));
        }
        assertFalse(new File(jpg).exists());
    }

    private static Object keyword(int page, String keyword) {
        return javaMap("page", page, "keyword", keyword, "rect", null);
    }
}
