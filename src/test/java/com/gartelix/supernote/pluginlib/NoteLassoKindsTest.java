/*
 * Checks links, titles, text boxes and geometries: each test puts one item on page 0, lassoes it
 * with lasso, reads it back through a getLasso call, modifies it and reads again. Expected values
 * are built with link, text, point and rectJ, all based on javaMap, so they compare equal with the
 * plain maps result returns; part drops the ellipse keys before geometries are compared.
 * nullMapsAreRefused shows that a null argument map answers API_PARAMS_INVALID both for inserts
 * and for lasso modifies.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Links, titles, text boxes and geometries, mostly over the lasso. */
public class NoteLassoKindsTest extends HostTestBase {
    /**
     * Compared as a plain int with what errorCode returns.
     */
    private static final int API_PARAMS_INVALID = 103;

    @Test
    public void linksAreInsertedSetOnLassoedStrokesReadAndModified() {
        strokeOnPage(100, 100, 300, 300);
        // insertTextLink answers 2, and getElement at index 2 later returns this link.
        assertEquals(2, result(call(p -> api.insertTextLink(map("linkType", 1, "destPath", notePath, "destPage", 1,
                "style", 0, "rect", rect(500, 500, 700, 560)), p))));
        lasso(50, 50, 350, 350);
        assertEquals(3, result(call(p -> api.setLassoStrokeLink(map("linkType", 0, "destPath", "/sdcard/Document/b.pdf",
                "destPage", 4, "style", 1), p))));
        // The stroke link's rect is the lassoed stroke's box, 100..300, not the lasso rect
        // 50..350.
        assertEquals(List.of(link(0, "/sdcard/Document/b.pdf", 4, 1, rectJ(100, 100, 300, 300))),
                result(call(p -> api.getLassoLinks(p))));

        // Only destPage and style change; linkType, destPath and rect are kept.
        assertEquals(true, result(call(p -> api.modifyLassoLink(map("destPage", 2, "style", 3), p))));
        assertEquals(List.of(link(0, "/sdcard/Document/b.pdf", 2, 3, rectJ(100, 100, 300, 300))),
                result(call(p -> api.getLassoLinks(p))));
        // The text link went on the page as element 2.
        assertEquals(link(1, notePath, 1, 0, rectJ(500, 500, 700, 560)),
                asMap(result(call(p -> api.getElement(notePath, 0, 2, p)))).get("link"));
    }

    @Test
    public void titlesAreSetOnLassoedStrokesReadPerPageAndModified() {
        strokeOnPage(100, 100, 300, 300);
        lasso(50, 50, 350, 350);
        assertEquals(true, result(call(p -> api.setLassoTitle(map("style", 2), p))));
        // The title comes back with its page and the stroke's box as rect.
        assertEquals(List.of(javaMap("page", 0, "style", 2, "rect", rectJ(100, 100, 300, 300))),
                result(call(p -> api.getLassoTitles(p))));

        assertEquals(true, result(call(p -> api.modifyLassoTitle(map("style", 3), p))));
        // Asking pages 0 and 1 finds the one title on page 0; page 1 alone gives an empty list.
        assertEquals(List.of(javaMap("page", 0, "style", 3, "rect", rectJ(100, 100, 300, 300))),
                result(call(p -> api.getTitles(notePath, array(0, 1), p))));
        assertEquals(List.of(), result(call(p -> api.getTitles(notePath, array(1), p))));
    }

    @Test
    public void textBoxesAreInsertedReadUnderTheLassoAndModified() {
        assertEquals(true, result(call(p -> api.insertText(map("text", "hello", "rect", rect(100, 100, 400, 160),
                "fontSize", 40, "textAlign", 1), p))));
        lasso(0, 0, 500, 500);
        // fontSize 40 is given as an int but read back as 40.0.
        assertEquals(List.of(text("hello", 40.0, 1, rectJ(100, 100, 400, 160))), result(call(p -> api.getLassoText(p))));

        // text and fontSize change while textAlign and rect stay.
        assertEquals(true, result(call(p -> api.modifyLassoText(map("text", "bye", "fontSize", 20), p))));
        assertEquals(List.of(text("bye", 20.0, 1, rectJ(100, 100, 400, 160))), result(call(p -> api.getLassoText(p))));
    }

    @Test
    public void geometriesAreInsertedReadUnderTheLassoAndModified() {
        // The geometry read back takes penType 2 and penWidth 4 from this pen, and penColor 7 from
        // the insert map.
        host.setPen(2, 5, 4);
        assertEquals(true, result(call(p -> api.insertGeometry(map("type", 3, "penColor", 7,
                "points", points(100, 100, 300, 100, 300, 300)), p))));
        lasso(0, 0, 500, 500);
        List<Object> geometries = asList(result(call(p -> api.getLassoGeometries(p))));
        assertEquals(1, geometries.size());
        assertEquals(javaMap("type", 3, "penType", 2, "penColor", 7, "penWidth", 4, "points",
                List.of(point(100, 100), point(300, 100), point(300, 300))), part(geometries.get(0)));

        // The three points are replaced by two; type, penType and penWidth stay.
        assertEquals(true, result(call(p -> api.modifyLassoGeometry(map("penColor", 9,
                "points", points(120, 120, 280, 280)), p))));
        geometries = asList(result(call(p -> api.getLassoGeometries(p))));
        assertEquals(javaMap("type", 3, "penType", 2, "penColor", 9, "penWidth", 4, "points",
                List.of(point(120, 120), point(280, 280))), part(geometries.get(0)));
    }

    /** A null map is refused, also where the host would take it as "change nothing" and answer true. */
    @Test
    public void nullMapsAreRefused() {
        // Both inserts are refused before anything is on the page.
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.insertText(null, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.insertGeometry(null, p))));
        assertEquals(true, result(call(p -> api.insertText(map("text", "a", "rect", rect(10, 10, 90, 40)), p))));
        // A geometry map with no type is accepted.
        assertEquals(true, result(call(p -> api.insertGeometry(map("points", points(20, 20, 80, 30)), p))));
        lasso(0, 0, 100, 100);
        // With a lasso present, null modify maps are still refused, and the text stays "a".
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.modifyLassoText(null, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.modifyLassoGeometry(null, p))));
        assertEquals("a", asMap(asList(result(call(p -> api.getLassoText(p)))).get(0)).get("text"));
    }

    private static Object link(int linkType, String destPath, int destPage, int style, Object rect) {
        return javaMap("linkType", linkType, "destPath", destPath, "destPage", destPage, "style", style, "rect", rect);
    }

    private static Object text(String text, double fontSize, int textAlign, Object rect) {
        return javaMap("text", text, "fontSize", fontSize, "textAlign", textAlign, "rect", rect);
    }

    /**
     * Coordinates are doubles, as the returned points hold them.
     */
    private static Object point(double x, double y) {
        return javaMap("x", x, "y", y);
    }

    /** The geometry map without its (unused) ellipse keys. */
    private static Object part(Object geometry) {
        // Works on a copy, so the keys are removed only from the map being compared.
        Map<String, Object> map = new LinkedHashMap<>(asMap(geometry));
        map.keySet().removeIf(key -> key.startsWith("ellipse"));
        return map;
    }
}
