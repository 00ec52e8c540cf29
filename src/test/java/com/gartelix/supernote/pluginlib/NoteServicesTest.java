/*
 * Checks host-backed services of the plugin API: event listeners as the host records them, the
 * current pen, text recognition over cached elements, region fill, and password locking of note
 * paths. Most calls go through call(...) and are read with result(...) or errorCode(...); the int
 * constants name the error codes and encryption statuses the API answers. status() reads
 * notePath's encryption status, and textElement() creates a cached element so recognition has a
 * real uuid to refer to.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Events, the pen, recognition, fill and locked paths. */
public class NoteServicesTest extends HostTestBase {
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
        // The host keys each event's listeners by id as a Double, so id 1 is stored as 1.0, each
        // mapped to the third argument; ids 1 and 2 share the penUp entry.
        assertEquals(Map.of("penUp", Map.of(1.0, 0, 2.0, 1), "lasso", Map.of(3.0, 0)), host.getEventListeners());

        api.unregisterEventListener(1, "penUp");
        assertEquals(Map.of("penUp", Map.of(2.0, 1), "lasso", Map.of(3.0, 0)), host.getEventListeners());
        api.unregisterEventListener(2, "penUp");
        api.unregisterEventListener(3, "lasso");
        // When an event's last listener is removed, its entry goes too, leaving an empty map
        // rather than empty inner maps.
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
        // The two text boxes come back joined by a newline, hello (top 100) first and world (top
        // 300) second.
        assertEquals("hello\nworld", result(call(p -> api.recognizeElements(
                array(textElement("hello", 100), textElement("world", 300)), page, p))));
        assertEquals(true, result(call(p -> api.cancelRecognize(p))));
    }

    @Test
    public void aRegionAroundAPointIsFilled() {
        strokeOnPage(100, 100, 300, 300);
        // The fill adds one element after the stroke, and its geometry carries the colour passed,
        // 0xFF0000, as penColor.
        assertEquals(true, result(call(p -> api.fillRegionByPoint(map("x", 200, "y", 150), 0xFF0000, p))));
        List<Object> elements = asList(result(call(p -> api.getElements(0, notePath, p))));
        assertEquals(2, elements.size());
        assertEquals(0xFF0000, asMap(asMap(elements.get(1)).get("geometry")).get("penColor"));
    }

    @Test
    public void aPointWithoutXOrYIsRefused() {
        strokeOnPage(100, 100, 300, 300);
        // A point missing x or y, or no point at all, is refused with API_PARAMS_INVALID; the
        // count check after these shows none of them added an element beside the stroke.
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.fillRegionByPoint(map("x", 200), 1, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.fillRegionByPoint(map("y", 200), 1, p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.fillRegionByPoint(null, 1, p))));
        assertEquals(1, result(call(p -> api.getElementCounts(notePath, 0, p))));
    }

    @Test
    public void aLockedNoteOpensOnlyWithItsPasswordAndLocksAgain() {
        host.setPathPassword(notePath, "secret");
        assertEquals(LOCKED, status());
        // While locked, opening fails with FILE_PATH_WRONG, and a wrong password answers false
        // rather than an error, leaving the path locked.
        assertEquals(FILE_PATH_WRONG, errorCode(call(p -> api.openFile(notePath, 1, p))));
        assertEquals(false, result(call(p -> api.unlockPathWithPassword(notePath, "wrong", p))));
        assertEquals(LOCKED, status());

        assertEquals(true, result(call(p -> api.unlockPathWithPassword(notePath, "secret", p))));
        assertEquals(UNLOCKED, status());
        assertEquals(true, result(call(p -> api.openFile(notePath, 1, p))));
        // Locking again makes path calls such as getNoteTotalPageNum fail with FILE_PATH_WRONG
        // once more.
        assertEquals(true, result(call(p -> api.lockPathAccess(notePath, p))));
        assertEquals(LOCKED, status());
        assertEquals(FILE_PATH_WRONG, errorCode(call(p -> api.getNoteTotalPageNum(notePath, p))));
    }

    /**
     * An empty password, a path that is not there (also for unlocking) and an empty path are
     * refused; with no password the host would unlock with anything.
     */
    @Test
    public void emptyPasswordsAndPathsAndMissingFilesAreRefused() {
        String missing = file("missing.note");
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.unlockPathWithPassword(notePath, "", p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.unlockPathWithPassword(notePath, null, p))));
        // Unlocking a missing file answers API_PARAMS_INVALID, whereas asking its encryption
        // status answers FILE_NOT_EXISTS.
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.unlockPathWithPassword(missing, "pw", p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.lockPathAccess("", p))));
        assertEquals(API_PARAMS_INVALID, errorCode(call(p -> api.lockPathAccess(null, p))));
        assertEquals(FILE_NOT_EXISTS, errorCode(call(p -> api.getPathEncryptionStatus(missing, p))));
        assertEquals(true, result(call(p -> api.unlockPathWithPassword(notePath, "any", p))));
    }

    private int status() {
        // The status arrives as a boxed Integer and is compared with LOCKED or UNLOCKED.
        return (Integer) result(call(p -> api.getPathEncryptionStatus(notePath, p)));
    }

    /** A cached text element with a box at the top. */
    private WritableMap textElement(String text, int top) {
        // Only the new element's uuid is used; the textBox map refers to the cached element
        // through it.
        String uuid = (String) asMap(result(call(p -> api.createElement(500, p)))).get("uuid");
        return map("uuid", uuid, "textBox", map("text", text, "rect", rect(100, top, 400, top + 60)));
    }
}
