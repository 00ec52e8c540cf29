package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.gartelix.supernote.pluginlib.api.HostCommonAPI;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Issue 5, jobs 26 to 30: events, the pen, recognition, fill and locked paths; and calls with no host. */
public class NoteServicesTest extends HostTestBase {
    private static final int HOST_API_NO_INIT = 102;
    private static final int API_PARAMS_INVALID = 103;
    private static final int FILE_PATH_WRONG = 301;
    private static final int FILE_NOT_EXISTS = 302;
    private static final int LOCKED = 1;
    private static final int UNLOCKED = 2;

    @Test
    public void eventListenersAreRegisteredWithTheHostAndUnregistered() {
        api.registerEventListener(1, "penUp", 0);
        api.registerEventListener(2, "penUp", 1);
        api.registerEventListener(3, "lasso", 0);
        assertEquals(Map.of("penUp", Map.of(1.0, 0, 2.0, 1), "lasso", Map.of(3.0, 0)), host.getEventListeners());

        api.unregisterEventListener(1, "penUp");
        assertEquals(Map.of("penUp", Map.of(2.0, 1), "lasso", Map.of(3.0, 0)), host.getEventListeners());
        api.unregisterEventListener(2, "penUp");
        api.unregisterEventListener(3, "lasso");
        assertEquals(Map.of(), host.getEventListeners());
    }

    @Test
    public void penInfoIsTheCurrentPen() {
        host.setPen(4, 255, 7);
        assertEquals(javaMap("penType", 4, "penColor", 255, "penWidth", 7), result(call(p -> api.getPenInfo(p))));
    }

    @Test
    public void elementsAreRecognisedAndRecognitionIsCancelled() {
        WritableMap page = map("width", 1404, "height", 1872);
        assertEquals("hello\nworld", result(call(p -> api.recognizeElements(
                array(textElement("hello", 100), textElement("world", 300)), page, p))));
        assertEquals(true, result(call(p -> api.cancelRecognize(p))));
    }

    @Test
    public void aRegionAroundAPointIsFilled() {
        strokeOnPage(100, 100, 300, 300);
        assertEquals(true, result(call(p -> api.fillRegionByPoint(map("x", 200, "y", 150), 0xFF0000, p))));
        List<Object> elements = asList(result(call(p -> api.getElements(0, notePath, p))));
        assertEquals(2, elements.size());
        Map<String, Object> fill = asMap(asMap(elements.get(1)).get("geometry"));
        assertEquals(1000, fill.get("type"));
        assertEquals(0xFF0000, fill.get("penColor"));
        assertEquals(List.of(100.0, 100.0, 300.0, 100.0, 300.0, 300.0, 100.0, 300.0, 100.0, 100.0), flat(fill.get("points")));

        assertEquals(false, result(call(p -> api.fillRegionByPoint(map("x", 600, "y", 600), 1, p))));
    }

    @Test
    public void aPointWithoutXOrYIsRefused() {
        strokeOnPage(100, 100, 300, 300);
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.fillRegionByPoint(map("x", 200), 1, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.fillRegionByPoint(map("y", 200), 1, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.fillRegionByPoint(null, 1, p))));
        assertEquals(1, result(call(p -> api.getElementCounts(notePath, 0, p))));
    }

    @Test
    public void aLockedNoteOpensOnlyWithItsPasswordAndLocksAgain() {
        host.setPathPassword(notePath, "secret");
        assertEquals(LOCKED, status());
        assertEquals(FILE_PATH_WRONG, errorCode(call(p -> api.openFile(notePath, 1, p))));
        assertEquals(false, result(call(p -> api.unlockPathWithPassword(notePath, "wrong", p))));
        assertEquals(LOCKED, status());

        assertEquals(true, result(call(p -> api.unlockPathWithPassword(notePath, "secret", p))));
        assertEquals(UNLOCKED, status());
        assertEquals(true, result(call(p -> api.openFile(notePath, 1, p))));
        assertEquals(true, result(call(p -> api.lockPathAccess(notePath, p))));
        assertEquals(LOCKED, status());
        assertEquals(FILE_PATH_WRONG, errorCode(call(p -> api.getNoteTotalPageNum(notePath, p))));
    }

    /**
     * An empty password, a path that is not there (also for unlocking), an empty path and a
     * position below -1 are refused; with no password the host would unlock with anything.
     */
    @Test
    public void emptyPasswordsAndPathsMissingFilesAndPositionsBelowMinusOneAreRefused() {
        String missing = file("missing.note");
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.unlockPathWithPassword(notePath, "", p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.unlockPathWithPassword(notePath, null, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.unlockPathWithPassword(missing, "pw", p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.lockPathAccess("", p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.lockPathAccess(null, p))));
        assertEquals(FILE_NOT_EXISTS, errorCode(call(p -> api.getPathEncryptionStatus(missing, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.openFile(notePath, -2, p))));
        assertEquals(true, result(call(p -> api.openFile(notePath, -1, p))));
        assertEquals(true, result(call(p -> api.unlockPathWithPassword(notePath, "any", p))));
    }

    /** Until the note app hands in its host, the calls of these jobs answer HOST_API_NO_INIT. */
    @Test
    public void withNoHostTheCallsAnswerHostApiNoInit() {
        HostCommonAPI.setInstance(null);
        List<Consumer<Promise>> calls = Arrays.asList(
                p -> api.insertTextLink(map("rect", rect(0, 0, 9, 9)), p),
                p -> api.setLassoStrokeLink(map(), p),
                p -> api.getLassoLinks(p),
                p -> api.modifyLassoLink(map(), p),
                p -> api.setLassoTitle(map(), p),
                p -> api.getTitles(notePath, array(0), p),
                p -> api.getLassoTitles(p),
                p -> api.modifyLassoTitle(map(), p),
                p -> api.insertKeyWord(notePath, 0, "k", p),
                p -> api.getKeyWords(notePath, array(0), p),
                p -> api.deleteKeyWord(notePath, 0, 0, p),
                p -> api.insertText(map("text", "t"), p),
                p -> api.getLassoText(p),
                p -> api.modifyLassoText(map(), p),
                p -> api.insertGeometry(map(), p),
                p -> api.getLassoGeometries(p),
                p -> api.modifyLassoGeometry(map(), p),
                p -> api.generateNotePng(map(), p),
                p -> api.generateNoteTemplatePng(notePath, 0, file("t.png"), p),
                p -> api.insertFiveStar(points(1, 1, 2, 2), p),
                p -> api.searchFiveStars(notePath, p),
                p -> api.getMarkPages(notePath, p),
                p -> api.clearMarkElements(notePath, 0, p),
                p -> api.generateMarkThumbnails(notePath, 0, file("m.png"), null, p),
                p -> api.fillRegionByPoint(map("x", 1, "y", 1), 1, p),
                p -> api.getPathEncryptionStatus(notePath, p),
                p -> api.unlockPathWithPassword(notePath, "pw", p),
                p -> api.lockPathAccess(notePath, p));
        for (int i = 0; i < calls.size(); i++) {
            assertEquals("call " + i, HOST_API_NO_INIT, errorCode(call(calls.get(i))));
        }
        assertThrows(RuntimeException.class, () -> api.registerEventListener(1, "penUp", 0));
        assertThrows(RuntimeException.class, () -> api.unregisterEventListener(1, "penUp"));
    }

    private int status() {
        return (Integer) result(call(p -> api.getPathEncryptionStatus(notePath, p)));
    }

    /** A cached text element with a box at the top. */
    private WritableMap textElement(String text, int top) {
        String uuid = (String) asMap(result(call(p -> api.createElement(500, p)))).get("uuid");
        return map("uuid", uuid, "textBox", map("text", text, "rect", rect(100, top, 400, top + 60)));
    }

    private static List<Object> flat(Object points) {
        List<Object> values = new ArrayList<>();
        for (Object point : asList(points)) {
            values.add(asMap(point).get("x"));
            values.add(asMap(point).get("y"));
        }
        return values;
    }
}
