/*
 * Checks the lasso and sticker calls of api against the host that HostTestBase hands in, each made
 * through call and result as a plugin makes it. Most tests start from lassoOneOfTwoStrokes, which
 * puts two strokes on page 0 and lassoes only the first. They read the outcome back through
 * lassoedPoints, getLassoRect and the note's own elements. The error tests also pin down the order
 * of checks: flip type, box state and output paths are refused whether or not a lasso exists, and
 * sticker files are checked for existence before location.
 */
package com.gartelix.supernote.pluginlib;

import static com.gartelix.supernote.plugincommon.error.PluginAPIError.API_PARAMS_INVALID;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.FILE_NOT_EXISTS;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.FILE_PATH_WRONG;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.FILE_TYPE_WRONG;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.LASSO_ERROR_NO_LASSO;
import static com.gartelix.supernote.plugincommon.error.PluginAPIError.LASSO_FLIP_TYPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gartelix.supernote.pluginlib.utils.FileUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/** The lasso and stickers. */
public class HostLassoTest extends HostTestBase {

    /**
     * Plain Java map to compare returned rects with; rect from HostTestBase builds the WritableMap
     * that goes into a call.
     */
    private static Map<String, Integer> box(int left, int top, int right, int bottom) {
        return Map.of("left", left, "top", top, "right", right, "bottom", bottom);
    }

    /** One stroke from (100, 100) to (200, 200) and one far off, the first lassoed. */
    private void lassoOneOfTwoStrokes() {
        // The first stroke's box, 100..200, lies inside the lasso rect 50..250, and the second,
        // 500..600, lies outside, so only the first gets selected.
        insertOnPage(new double[]{100, 100, 200, 200}, new double[]{500, 500, 600, 600});
        assertEquals(true, result(call(p -> api.lassoElements(rect(50, 50, 250, 250), p))));
    }

    private int[] lassoedPoints() {
        // Exactly one element must be lassoed; its points come back as flat x,y ints.
        List<Object> lassoed = asList(result(call(api::getLassoElements)));
        assertEquals(1, lassoed.size());
        return pointsOf(lassoed.get(0));
    }

    @Test
    public void theLasso() {
        lassoOneOfTwoStrokes();
        // The lasso rect is the selected stroke's bounding box, not the 50..250 rect that was
        // lassoed.
        assertEquals(box(100, 100, 200, 200), result(call(api::getLassoRect)));
        assertArrayEquals(new int[]{100, 100, 200, 200}, lassoedPoints());
        assertEquals(Map.of("strokeNum", 1, "titleNum", 0, "textNum", 0, "linkNum", 0, "geometryNum", 0),
                result(call(api::getLassoElementTypeCounts)));
        // The box state is stored on the host, so it is read back from host rather than through
        // api.
        assertEquals(true, result(call(p -> api.setLassoBoxState(2, p))));
        assertEquals(2, host.getLassoBoxState());

        // Flip type 1 mirrors x about the box centre 150: 100 becomes 200 and 200 becomes 100, y
        // unchanged, giving (200,100),(100,200).
        assertEquals(true, result(call(p -> api.flipLassoElements(1, p))));
        assertArrayEquals(new int[]{200, 100, 100, 200}, lassoedPoints());
        assertEquals(true, result(call(p -> api.resizeLassoRect(rect(100, 100, 300, 300), null, p))));
        assertEquals(box(100, 100, 300, 300), result(call(api::getLassoRect)));
        // The value 90 shows up as rotationDegree in the preview below, with the rect still
        // 100..300.
        assertEquals(true, result(call(p -> api.resizeLassoRect(rect(100, 100, 300, 300), map("value", 90), p))));

        String png = file("lasso.png");
        assertEquals(Map.of("rect", box(100, 100, 300, 300), "rotationDegree", 90),
                result(call(p -> api.generateLassoPreview(png, p))));
        assertPng(png);

        // Only the lassoed stroke goes, and the lasso with it, so the far stroke is all that
        // remains and the counts call then answers LASSO_ERROR_NO_LASSO.
        assertEquals(true, result(call(api::deleteLassoElements)));
        List<Object> left = elements(notePath, 0);
        assertEquals(1, left.size());
        assertArrayEquals(new int[]{500, 500, 600, 600}, pointsOf(left.get(0)));
        assertError(LASSO_ERROR_NO_LASSO, call(api::getLassoElementTypeCounts));
    }

    @Test
    public void stickers() {
        lassoOneOfTwoStrokes();
        String sticker = file("stickers/s.sticker");
        assertEquals(true, result(call(p -> api.saveStickerByLasso(sticker, p))));
        // 100 by 100 is the saved stroke's box, 100..200 on both axes.
        assertEquals(Map.of("width", 100, "height", 100), result(call(p -> api.getStickerSize(sticker, p))));
        String thumb = file("thumb.png");
        // The thumbnail is checked only for being a PNG, not for the 64 by 48 asked.
        assertEquals(true, result(call(p -> api.generateStickerThumbnail(sticker, thumb, map("width", 64, "height", 48), p))));
        assertPng(thumb);

        assertEquals(true, result(call(p -> api.insertSticker(sticker, p))));
        // Two strokes plus the inserted sticker make three; the sticker keeps the original
        // coordinates and sits at index 2.
        assertEquals(3, count(notePath, 0));
        assertArrayEquals(new int[]{100, 100, 200, 200}, pointsOf(elements(notePath, 0).get(2)));

        // This stroke is created but never inserted, so converting it both adds it to page 0,
        // making four, and makes it the lasso.
        String c = stroke(700, 700, 750, 760);
        assertEquals(true, result(call(p -> api.convertElement2Sticker(map("uuid", c), p))));
        assertEquals(4, count(notePath, 0));
        assertArrayEquals(new int[]{700, 700, 750, 760}, lassoedPoints());
        assertEquals(box(700, 700, 750, 760), result(call(api::getLassoRect)));
    }

    /** Calls that check the plugin's lasso flag answer LASSO_ERROR_NO_LASSO without one, before their map. */
    @Test
    public void lassoCallsNeedALasso() {
        assertError(LASSO_ERROR_NO_LASSO, call(api::getLassoElementTypeCounts));
        assertError(LASSO_ERROR_NO_LASSO, call(api::deleteLassoElements));
        assertError(LASSO_ERROR_NO_LASSO, call(p -> api.modifyLassoText(null, p)));
    }

    @Test
    public void flipTypeAndBoxStateAreCheckedBeforeTheLasso() {
        // Flip types 0 and 3 and box states -1 and 4 are refused with no lasso present, so the
        // range checks come before the lasso check.
        for (double flip : new double[]{0, 3}) {
            assertError(LASSO_FLIP_TYPE, call(p -> api.flipLassoElements(flip, p)));
        }
        for (double state : new double[]{-1, 4}) {
            assertError(API_PARAMS_INVALID, call(p -> api.setLassoBoxState(state, p)));
        }
        lassoOneOfTwoStrokes();
        // A refused flip leaves the lassoed points as they were.
        assertError(LASSO_FLIP_TYPE, call(p -> api.flipLassoElements(3, p)));
        assertArrayEquals(new int[]{100, 100, 200, 200}, lassoedPoints());
        // States 0 and 3 are the ends of the accepted range, each stored as given.
        for (int state : new int[]{0, 3}) {
            assertEquals(true, result(call(p -> api.setLassoBoxState(state, p))));
            assertEquals(state, host.getLassoBoxState());
        }
    }

    @Test
    public void outputPathsAreCheckedBeforeTheLasso() throws Exception {
        // Refused previews: an absolute path not built by file(), a .gif extension, and a path
        // holding "..".
        for (String path : new String[]{"/tmp/x.png", file("x.gif"), file("a/../x.png")}) {
            assertError(FILE_PATH_WRONG, call(p -> api.generateLassoPreview(path, p)));
        }
        for (String path : new String[]{"/tmp/x.sticker", file("x.png"), file("a/../x.sticker")}) {
            assertError(FILE_PATH_WRONG, call(p -> api.saveStickerByLasso(path, p)));
        }
        lassoOneOfTwoStrokes();
        assertError(FILE_PATH_WRONG, call(p -> api.saveStickerByLasso(file("x.png"), p)));
        // Refused calls leave no file behind.
        assertFalse(new File(file("x.gif")).exists() || new File(file("x.png")).exists());
        String jpg = file("x.jpg");
        // A .jpg name is accepted and the preview is written as JPEG, so the format follows the
        // extension.
        result(call(p -> api.generateLassoPreview(jpg, p)));
        assertEquals("JPEG", FileUtils.getImageFormat(jpg));

        String sticker = file("s.sticker");
        result(call(p -> api.saveStickerByLasso(sticker, p)));
        // A temp file lies outside the plugin dir; it is a copy of a real sticker, so only its
        // place makes getStickerSize answer FILE_PATH_WRONG, and finally removes it either way.
        File outside = File.createTempFile("outside", ".sticker");
        try {
            Files.copy(new File(sticker).toPath(), outside.toPath(), StandardCopyOption.REPLACE_EXISTING);
            assertError(FILE_PATH_WRONG, call(p -> api.getStickerSize(outside.getPath(), p)));
        } finally {
            outside.delete();
        }
    }

    @Test
    public void stickerFilesMustExistAndBeStickers() {
        String missing = file("none.sticker");
        assertError(FILE_NOT_EXISTS, call(p -> api.getStickerSize(missing, p)));
        // This path is outside the plugin dir too, yet answers FILE_NOT_EXISTS, so existence is
        // checked before location.
        assertError(FILE_NOT_EXISTS, call(p -> api.getStickerSize("/no-such-dir/none.sticker", p)));
        assertError(FILE_NOT_EXISTS, call(p -> api.insertSticker(missing, p)));
        // The note exists but is no sticker; nothing gets inserted, as the zero count shows.
        assertError(FILE_TYPE_WRONG, call(p -> api.insertSticker(notePath, p)));
        assertEquals(0, count(notePath, 0));
    }
}
