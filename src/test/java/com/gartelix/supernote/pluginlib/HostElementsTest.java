/*
 * Checks the module's element calls against a host note. Calls taking notePath and a page number
 * read and change that page's elements. The Page variants act on a page of the open note, limited
 * to the layer in their map's value when one is given. New elements are made as cached strokes and
 * handed over by uuid. Pages are then read back to compare points, numbering and layers. Also
 * covered are a full element cache, bad element numbers, which are refused before the host is
 * asked, and missing lists.
 */
package com.gartelix.supernote.pluginlib;

import static com.gartelix.supernote.plugincommon.error.PluginAPIError.API_PARAMS_INVALID;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.ELEMENT_NUM;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.TRAIL_CACHE_OUT_MEMORY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The elements of a note page, and of the open note's pages. */
public class HostElementsTest extends HostTestBase {

    @Test
    public void elementsOfANotePage() {
        String a = stroke(10, 10, 20, 20);
        String b = stroke(30, 30, 40, 40, 50, 50);
        // insertElements answers true and appends the two cached strokes to page 1 in list order.
        assertEquals(true, result(call(p -> api.insertElements(notePath, 1, refs(a, b), p))));

        List<Object> page = elements(notePath, 1);
        assertEquals(2, page.size());
        // The stored element gets a new uuid, not the uuid of the cached stroke.
        assertNotEquals(a, uuid(page.get(0)));
        assertArrayEquals(new int[]{10, 10, 20, 20}, pointsOf(page.get(0)));
        assertArrayEquals(new int[]{30, 30, 40, 40, 50, 50}, pointsOf(page.get(1)));
        // Numbering starts at 1 within the page: the second element reads type 0, pageNum 1 and
        // trailNumInPage 2.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(asMap(page.get(1)).get("type"),
                asMap(page.get(1)).get("pageNum"), asMap(page.get(1)).get("trailNumInPage")));
        // Page 0 of the note is still empty, because the insertion touched only page 1.
        assertEquals(Collections.emptyList(), elements(notePath, 0));
        assertEquals(2, count(notePath, 1));
        assertEquals(Arrays.asList(1, 2), result(call(p -> api.getElementNumList(notePath, 1, p))));
        assertArrayEquals(new int[]{10, 10, 20, 20}, pointsOf(result(call(p -> api.getElement(notePath, 1, 1, p)))));
        // getLastElement answers b, the element inserted last.
        assertArrayEquals(new int[]{30, 30, 40, 40, 50, 50}, pointsOf(result(call(api::getLastElement))));

        String c = stroke(60, 60, 70, 70);
        // modifyElements swaps element 1's content for the cached c and applies penColor 9 from
        // the stroke map. It answers the numbers of the elements it changed.
        assertEquals(Collections.singletonList(1), result(call(p -> api.modifyElements(notePath, 1,
                array(map("uuid", c, "trailNumInPage", 1, "stroke", map("penColor", 9))), p))));
        Object first = result(call(p -> api.getElement(notePath, 1, 1, p)));
        assertArrayEquals(new int[]{60, 60, 70, 70}, pointsOf(first));
        assertEquals(9, asMap(asMap(first).get("stroke")).get("penColor"));

        // Deleting element 1 moves b up to first place.
        assertEquals(true, result(call(p -> api.deleteElements(notePath, 1, array(1), p))));
        assertArrayEquals(new int[]{30, 30, 40, 40, 50, 50}, pointsOf(elements(notePath, 1).get(0)));
        // replaceElements sets the page to exactly c and then a, in that order.
        assertEquals(true, result(call(p -> api.replaceElements(notePath, 1, refs(c, a), p))));
        page = elements(notePath, 1);
        assertEquals(2, page.size());
        assertArrayEquals(new int[]{60, 60, 70, 70}, pointsOf(page.get(0)));
        assertArrayEquals(new int[]{10, 10, 20, 20}, pointsOf(page.get(1)));
    }

    @Test
    public void elementsOfTheOpenNotesPagesWithAndWithoutALayer() {
        // Page 0 gets a layer with id 1; the element that insertOnPage adds next lies on layer 0.
        result(call(p -> api.insertLayer(notePath, 0, map("layerId", 1), p)));
        insertOnPage(new double[]{1, 1, 2, 2});
        String b = stroke(3, 3, 4, 4);
        // Passing value 1 puts b on layer 1, after the first element.
        assertEquals(true, result(call(p -> api.insertPageElements(refs(b), 0, map("value", 1), p))));
        List<Object> page = elements(notePath, 0);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(asMap(page.get(0)).get("layerNum"), asMap(page.get(1)).get("layerNum")));

        String c = stroke(5, 5, 6, 6);
        // with layer 1 only element 2 (on layer 1) changes; without a layer element 1 does too
        assertEquals(Collections.singletonList(2), result(call(p -> api.modifyPageElements(
                array(map("uuid", c, "trailNumInPage", 1), map("uuid", c, "trailNumInPage", 2)), 0, map("value", 1), p))));
        page = elements(notePath, 0);
        assertArrayEquals(new int[]{1, 1, 2, 2}, pointsOf(page.get(0)));
        assertArrayEquals(new int[]{5, 5, 6, 6}, pointsOf(page.get(1)));
        // With a null layer value, element 1 on layer 0 can be changed too.
        assertEquals(Collections.singletonList(1), result(call(p -> api.modifyPageElements(
                array(map("uuid", c, "trailNumInPage", 1)), 0, map("value", null), p))));
        assertArrayEquals(new int[]{5, 5, 6, 6}, pointsOf(elements(notePath, 0).get(0)));

        // Element 1 is on layer 0, so with layer 1 it is refused as ELEMENT_NUM, while element 2
        // on layer 1 is deleted.
        assertError(ELEMENT_NUM, call(p -> api.deletePageElements(array(1), 0, map("value", 1), p)));
        assertEquals(true, result(call(p -> api.deletePageElements(array(2), 0, map("value", 1), p))));
        assertEquals(1, count(notePath, 0));

        String d = stroke(7, 7, 8, 8);
        // batchUpdatePageElements deletes the numbers in its first list and inserts the elements
        // of its second. Element 1 goes, and d takes its place as the only element.
        assertEquals(true, result(call(p -> api.batchUpdatePageElements(array(1), refs(d), 0, null, p))));
        page = elements(notePath, 0);
        assertEquals(1, page.size());
        assertArrayEquals(new int[]{7, 7, 8, 8}, pointsOf(page.get(0)));
        String e = stroke(9, 9, 10, 10);
        // An empty delete list only inserts; with value 1, e lands on layer 1 as the second
        // element.
        assertEquals(true, result(call(p -> api.batchUpdatePageElements(array(), refs(e), 0, map("value", 1), p))));
        assertEquals(1, asMap(elements(notePath, 0).get(1)).get("layerNum"));
    }

    @Test
    public void getElementsNeedsRoomInTheElementCache() throws Exception {
        insertOnPage(new double[]{10, 10, 20, 20});
        // Raises the cache's counted size to LIMIT, so getElements finds no room and answers
        // TRAIL_CACHE_OUT_MEMORY.
        ElementCacheTest.pluginApp(api).updateTrailMapMemorySize(0, ElementCacheTest.LIMIT);
        assertError(TRAIL_CACHE_OUT_MEMORY, call(p -> api.getElements(0, notePath, p)));
        // Clearing the cache frees that room, and the same read then succeeds.
        api.clearElementCache();
        assertEquals(1, elements(notePath, 0).size());
    }

    @Test
    public void elementNumbersBelowOneAnswerElementNumBeforeTheHostAndChangeNothing() {
        insertOnPage(new double[]{1, 1, 2, 2}, new double[]{3, 3, 4, 4});
        String x = stroke(5, 5, 6, 6);
        // page 9 does not exist (the host would answer API_PARAMS_INVALID): the number is refused first
        assertError(ELEMENT_NUM, call(p -> api.getElement(notePath, 9, 0.5, p)));
        assertError(ELEMENT_NUM, call(p -> api.deleteElements(notePath, 9, array(1, 0), p)));
        assertError(ELEMENT_NUM, call(p -> api.deletePageElements(array(2, 0), 9, null, p)));
        assertError(ELEMENT_NUM, call(p -> api.batchUpdatePageElements(array(0), refs(x), 9, null, p)));
        // one bad number refuses the whole list
        assertError(ELEMENT_NUM, call(p -> api.deleteElements(notePath, 0, array(1, 0), p)));
        assertError(ELEMENT_NUM, call(p -> api.deletePageElements(array(2, -1), 0, null, p)));
        assertError(ELEMENT_NUM, call(p -> api.batchUpdatePageElements(array(1, -1), refs(x), 0, null, p)));
        // A number above the page's two elements is refused as well.
        assertError(ELEMENT_NUM, call(p -> api.getElement(notePath, 0, 3, p)));
        // None of the refused calls changed the page.
        assertEquals(2, count(notePath, 0));
        // An empty number list is accepted and deletes nothing.
        assertEquals(true, result(call(p -> api.deleteElements(notePath, 0, array(), p))));
        assertEquals(2, count(notePath, 0));
    }

    @Test
    public void missingListsOrUnknownElementsAnswerParamsInvalid() {
        // A null element list in any Page call, or in either list of batchUpdatePageElements,
        // answers API_PARAMS_INVALID.
        assertError(API_PARAMS_INVALID, call(p -> api.insertPageElements(null, 0, null, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.modifyPageElements(null, 0, null, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.deletePageElements(null, 0, null, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.batchUpdatePageElements(null, array(), 0, null, p)));
        assertError(API_PARAMS_INVALID, call(p -> api.batchUpdatePageElements(array(), null, 0, null, p)));
        // An unknown uuid also answers API_PARAMS_INVALID, and nothing is inserted on the page.
        assertError(API_PARAMS_INVALID, call(p -> api.insertElements(notePath, 0, refs("no-such-uuid"), p)));
        assertEquals(0, count(notePath, 0));
    }
}
