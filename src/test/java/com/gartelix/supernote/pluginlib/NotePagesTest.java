/*
 * Drives the plugin API against the host from HostTestBase to check per-page note features, each
 * call made through call(...) with a promise and read back with result(...). Keywords are added to
 * page 1, listed for a set of pages and deleted by page and index. Page, template and
 * open-document images are drawn to files and their PNG sizes checked. A five-star mark drawn on
 * the current page is found, thumbnailed and then cleared.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/** Keywords, images, marks and five stars of a note's pages. */
public class NotePagesTest extends HostTestBase {

    @Test
    public void keywordsAreInsertedListedPerPageAndDeleted() {
        assertEquals(true, result(call(p -> api.insertKeyWord(notePath, 1, "alpha", p))));
        assertEquals(true, result(call(p -> api.insertKeyWord(notePath, 1, "beta", p))));
        // getKeyWords takes an array of pages; page 0 has none, so only page 1's two keywords
        // return, in the order they were inserted.
        assertEquals(List.of(keyword(1, "alpha"), keyword(1, "beta")),
                result(call(p -> api.getKeyWords(notePath, array(0, 1), p))));

        // Index 0 on page 1 is alpha, the first one inserted, so only beta remains and page 0
        // still answers an empty list.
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
        // The width and height map sets the output size, which the following check reads back as
        // 300 by 400.
        assertEquals(true, result(call(p -> api.generateCurrentDocImage(1, doc, map("width", 300, "height", 400), 1, p))));
        assertPng(doc, 300, 400);

        assertEquals(true, result(call(p -> api.insertImage(page, p))));
    }

    @Test
    public void fiveStarsAreMarksThatAreFoundDrawnAndCleared() {
        assertEquals(true, result(call(p -> api.jumpToPage(1, p))));
        // The eight numbers are four x, y points for the star; jumpToPage makes page 1 current
        // first, and page 1 is where the searches then find it.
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

    /**
     * Expected form of one getKeyWords entry; rect is null because insertKeyWord is given no box.
     */
    private static Object keyword(int page, String keyword) {
        return javaMap("page", page, "keyword", keyword, "rect", null);
    }
}
