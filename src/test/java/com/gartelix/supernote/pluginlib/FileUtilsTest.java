/*
 * Exercises FileUtils against the real plugin directory of the started app. It covers which paths
 * isValidPath accepts, extension checks, and reading, writing, copying, deleting and renaming
 * files. It also covers splitting path names, telling image formats from their first bytes, and
 * storage queries under Robolectric. The last case writes an element with saveTrailsAsTemp and
 * reads it back through the module's PluginAppAPI, which caches it. It then reads every point
 * array of that element through opElementPointData.
 */
package com.gartelix.supernote.pluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.gartelix.supernote.plugincommon.data.common.trail.Element;
import com.gartelix.supernote.plugincommon.data.common.trail.Geometry;
import com.gartelix.supernote.plugincommon.data.common.trail.Stroke;
import com.gartelix.supernote.pluginlib.core.PluginAppAPI;
import com.gartelix.supernote.pluginlib.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The file helpers, with the plugin directory of the module that the app created. */
public class FileUtilsTest extends AppTestBase {
    /**
     * Checks a path against the module's own PluginAppAPI, with .png as the only allowed
     * extension.
     */
    private boolean valid(String path) throws Exception {
        return FileUtils.isValidPath(activity, ElementCacheTest.pluginApp(api), path, ".png");
    }

    /**
     * Creates missing parent directories first, so names like bundles/x.txt work, then writes the
     * bytes, replacing any earlier content.
     */
    private File file(String name, byte[] content) throws IOException {
        File file = new File(pluginDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private File file(String name, String content) throws IOException {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void validPathsAreThePluginDirAndTheNoteFolders() throws Exception {
        String dir = pluginDir();
        assertTrue(valid(dir + "/a.png"));
        // Besides the plugin directory, paths under the Note folder and under EXPORT on external
        // storage are accepted.
        assertTrue(valid("/sdcard/Note/a.png"));
        assertTrue(valid(Environment.getExternalStorageDirectory() + "/EXPORT/b/a.png"));
        assertFalse(valid(dir + "x/a.png"));  // a sibling sharing the prefix
        // Folder names match whole path segments: Notes is not Note, and other folders such as
        // Music are refused.
        assertFalse(valid("/sdcard/Notes/a.png"));
        assertFalse(valid("/sdcard/Music/a.png"));
    }

    @Test
    public void validPathTextRules() throws Exception {
        String dir = pluginDir();
        assertFalse(valid(""));
        assertFalse(valid(null));
        // Worked length: dir.length() plus 1 slash plus (4096 - dir.length() - 5) letters plus 4
        // for .png makes exactly 4096. One more letter makes 4097, which is refused.
        String name = "a".repeat(4096 - dir.length() - 5);
        assertTrue(valid(dir + "/" + name + ".png"));  // 4096 characters
        assertFalse(valid(dir + "/" + name + "a.png"));
        // A .. segment is refused, but a segment that only starts with .. is an ordinary name. An
        // empty segment from // is refused too.
        assertFalse(valid(dir + "/../a.png"));
        assertTrue(valid(dir + "/..b/a.png"));
        assertFalse(valid(dir + "//a.png"));
        // The extension compares without regard to case, but it must end the path, so .png.txt
        // fails.
        assertTrue(valid(dir + "/a.PNG"));
        assertFalse(valid(dir + "/a.png.txt"));
        // Any one of these characters in the file name makes the path invalid.
        for (char c : ":*?\"<>|".toCharArray()) {
            assertFalse("" + c, valid(dir + "/a" + c + "b.png"));
        }
        assertTrue(valid(dir + "/a:b/c.png"));  // only the file name is screened
        PluginAppAPI app = ElementCacheTest.pluginApp(api);
        // The list form accepts any one of its extensions, again without regard to case. An empty
        // list, or one holding only an empty and a null entry, accepts nothing.
        List<String> images = Arrays.asList(".png", ".jpg", ".jpeg");
        assertTrue(FileUtils.isValidPath(activity, app, dir + "/a.JPEG", images));
        assertTrue(FileUtils.isValidPath(activity, app, dir + "/a.jpg", images));
        assertFalse(FileUtils.isValidPath(activity, app, dir + "/a.gif", images));
        assertFalse(FileUtils.isValidPath(activity, app, dir + "/a.png", Collections.emptyList()));
        assertFalse(FileUtils.isValidPath(activity, app, dir + "/a.png", Arrays.asList("", null)));
    }

    @Test
    public void fileKindChecks() throws IOException {
        String dir = pluginDir();
        new File(dir, "d.sticker").mkdirs();
        new File(dir, "d.bundle").mkdirs();
        file("b.bundle", "");
        file("c.BUNDLE", "");
        // isValidStickerPath needs a lowercase .sticker path that is not an existing directory;
        // the file itself need not exist.
        assertTrue(FileUtils.isValidStickerPath(dir + "/missing.sticker"));
        assertFalse(FileUtils.isValidStickerPath(dir + "/a.STICKER"));
        assertFalse(FileUtils.isValidStickerPath(dir + "/d.sticker"));
        assertFalse(FileUtils.isValidStickerPath(""));
        // Unlike isValidStickerPath, isBundleFile requires an existing regular file, and its
        // .bundle suffix is case-sensitive.
        assertTrue(FileUtils.isBundleFile(dir + "/b.bundle"));
        assertFalse(FileUtils.isBundleFile(dir + "/missing.bundle"));
        assertFalse(FileUtils.isBundleFile(dir + "/d.bundle"));
        assertFalse(FileUtils.isBundleFile(dir + "/c.BUNDLE"));
        // isNote ignores case but needs .note exactly at the end. checkZip and checkSnx are
        // case-sensitive, and null or empty input gives false.
        assertTrue(FileUtils.isNote("/a/B.NOTE"));
        assertFalse(FileUtils.isNote("/a/b.notes"));
        assertFalse(FileUtils.isNote(null));
        assertTrue(FileUtils.checkZip("a.zip"));
        assertFalse(FileUtils.checkZip("a.ZIP"));
        assertFalse(FileUtils.checkZip(null));
        assertTrue(FileUtils.checkSnx("a.snplg"));
        assertFalse(FileUtils.checkSnx("a.SNPLG"));
        assertFalse(FileUtils.checkSnx(""));
    }

    @Test
    public void fileOperations() throws IOException {
        String root = pluginDir() + "/ops";
        String text = root + "/deep/er/t.txt";
        // saveTextToFile creates the missing deep/er directories itself.
        assertTrue(FileUtils.saveTextToFile(text, "a\r\nb"));
        // readFile returns each line followed by \n, so the CRLF written comes back as LF, with a
        // final newline added.
        assertEquals("a\nb\n", FileUtils.readFile(text));
        // A second save overwrites rather than appends: only abc remains.
        assertTrue(FileUtils.saveTextToFile(text, "abc"));
        assertEquals("abc\n", FileUtils.readFile(text));
        // This is the MD5 of the three bytes abc, so the file holds no trailing newline; the extra
        // \n above comes from readFile alone.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getFileMD5(text));
        // A missing file gives null from both readFile and getFileMD5.
        assertNull(FileUtils.readFile(root + "/missing"));
        assertNull(FileUtils.getFileMD5(root + "/missing"));

        // Builds 3000 characters, copied and then compared both as text and by MD5.
        String big = "0123456789".repeat(300);
        FileUtils.saveTextToFile(root + "/big.txt", big);
        FileUtils.copyFile(root + "/big.txt", root + "/copy.txt");
        assertEquals(big + "\n", FileUtils.readFile(root + "/copy.txt"));
        assertEquals(FileUtils.getFileMD5(root + "/big.txt"), FileUtils.getFileMD5(root + "/copy.txt"));
        // copyFile does not create the target's parent directories, so the missing no/dir makes it
        // throw.
        assertThrows(IOException.class, () -> FileUtils.copyFile(text, root + "/no/dir/c.txt"));

        FileUtils.mkdir(root + "/m/n");
        assertTrue(new File(root + "/m/n").isDirectory());
        // isFileExists is true for a directory as well, and false for the empty path.
        assertTrue(FileUtils.isFileExists(root + "/m"));
        assertFalse(FileUtils.isFileExists(""));
        // deleteFile refuses a directory that still holds files, but answers true for a path that
        // is already gone.
        assertFalse(FileUtils.deleteFile(root + "/deep"));  // not empty
        assertTrue(FileUtils.deleteFile(text));
        assertFalse(FileUtils.isFileExists(text));
        assertTrue(FileUtils.deleteFile(text));
        // deleteDir removes the whole tree, and it also answers true when the directory is missing
        // or the path is empty.
        assertTrue(FileUtils.deleteDir(root));
        assertFalse(new File(root).exists());
        assertTrue(FileUtils.deleteDir(root));
        assertTrue(FileUtils.deleteDir(""));
    }

    @Test
    public void renameFileWithTimestampInsertsTheMillisBeforeTheExtension() throws IOException {
        String dir = pluginDir();
        // Each pair is a file name and the pattern of its new name. The underscore and millis go
        // before the last dot. A name that starts with its only dot counts as having no extension,
        // and a name without a dot gets them at the end.
        String[][] cases = {{"a.b.note", "a\\.b_(\\d+)\\.note"}, {".cfg", "\\.cfg_(\\d+)"}, {"plain", "plain_(\\d+)"}};
        for (String[] c : cases) {
            file(c[0], "x");
            long before = System.currentTimeMillis();
            String renamed = FileUtils.renameFileWithTimestamp(dir + "/" + c[0]);
            Matcher matcher = Pattern.compile(Pattern.quote(dir + "/") + c[1]).matcher(renamed);
            assertTrue(renamed, matcher.matches());
            long millis = Long.parseLong(matcher.group(1));
            // The inserted number is the current time in milliseconds, taken between the two clock
            // reads around the call.
            assertTrue(before <= millis && millis <= System.currentTimeMillis());
            // The file is actually moved: the new name exists and the old one is gone.
            assertTrue(new File(renamed).isFile());
            assertFalse(new File(dir, c[0]).exists());
        }
        // A missing file, a directory or the empty path gives null.
        assertNull(FileUtils.renameFileWithTimestamp(dir + "/missing.note"));
        assertNull(FileUtils.renameFileWithTimestamp(dir));
        assertNull(FileUtils.renameFileWithTimestamp(""));
    }

    @Test
    public void pathNameParts() throws IOException {
        // getParentDirPath gives the text before the last slash; this is empty for a file at the
        // root and for the empty path.
        assertEquals("/home/user", FileUtils.getParentDirPath("/home/user/file.txt"));
        assertEquals("", FileUtils.getParentDirPath("/file.txt"));
        assertEquals("", FileUtils.getParentDirPath(""));
        // getFileName drops the directory and only the last extension, and a name without a dot
        // gives null. getFileNameSuffix keeps the extension, and a path ending in a slash gives an
        // empty name.
        assertEquals("b.tar", FileUtils.getFileName("/a/b.tar.gz"));
        assertEquals("b", FileUtils.getFileName("b.txt"));
        assertNull(FileUtils.getFileName("/a/b"));
        assertEquals("b.txt", FileUtils.getFileNameSuffix("/a/b.txt"));
        assertEquals("b.txt", FileUtils.getFileNameSuffix("b.txt"));
        assertEquals("", FileUtils.getFileNameSuffix("/a/"));

        // getBundleFileName looks for a regular file named *.bundle directly in the directory; the
        // sub.bundle directory and x.txt do not count.
        String dir = pluginDir() + "/bundles";
        new File(dir, "sub.bundle").mkdirs();
        file("bundles/x.txt", "");
        assertNull(FileUtils.getBundleFileName(dir));
        file("bundles/app.bundle", "");
        assertEquals("app.bundle", FileUtils.getBundleFileName(dir));
        // A missing directory or the empty path gives null.
        assertNull(FileUtils.getBundleFileName(dir + "/missing"));
        assertNull(FileUtils.getBundleFileName(""));
    }

    @Test
    public void imageFormatsAreTakenFromTheHeader() throws IOException {
        File png = new File(pluginDir(), "a.png");
        // A 4×3 bitmap saved as PNG is recognised as PNG from the header that was written.
        assertTrue(FileUtils.saveBitmapToPng(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), png.getPath()));
        assertEquals("PNG", FileUtils.getImageFormat(png.getPath()));
        // Saving fails with false when the parent directory is missing; the directory is not
        // created.
        assertFalse(FileUtils.saveBitmapToPng(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), pluginDir() + "/no/a.png"));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10};
        assertEquals("JPEG", FileUtils.getImageFormat(file("j", jpeg).getPath()));
        // A RIFF file counts as WEBP only when WEBP follows at byte 8; a WAVE file with the same
        // start gives an empty string.
        assertEquals("WEBP", FileUtils.getImageFormat(file("w", "RIFF\0\0\0\0WEBPVP8 ").getPath()));
        assertEquals("", FileUtils.getImageFormat(file("v", "RIFF\0\0\0\0WAVEfmt ").getPath()));
        // A GIF header is not recognised, and an empty file and a missing file also give an empty
        // string.
        assertEquals("", FileUtils.getImageFormat(file("t", "GIF89a and more").getPath()));
        assertEquals("", FileUtils.getImageFormat(file("e", "").getPath()));
        assertEquals("", FileUtils.getImageFormat(pluginDir() + "/missing"));
    }

    @Test
    public void storageUnderRobolectric() {
        // Registers 3,000,000 total, 2,000,000 free and 1,000,000 available blocks. The space
        // answered is the available count times Robolectric's 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3_000_000, 2_000_000, 1_000_000);
        assertEquals(1_000_000L * 4096, FileUtils.getStorageAvailableSpace());
        // Robolectric's StorageManager lists no volumes: no SD card and no storage types.
        assertNull(FileUtils.getSDCardDir(activity));
        // With no volumes, the storage type list is empty rather than null.
        assertTrue(FileUtils.getStorageType(activity).isEmpty());
    }

    /** Every point array of an element survives saveTrailsAsTemp and the read back into the cache. */
    @Test
    public void savedTrailsAreReadBackAndCached() throws Exception {
        // Every array is small and distinct, so each type's answer can be matched value by value.
        Stroke stroke = new Stroke();
        stroke.setPoints(new int[]{1, 2, 3, 4});
        stroke.setPressures(new short[]{5, 6});
        stroke.setEraseLineTrailNums(new int[]{7});
        stroke.setFlagDraw(new boolean[]{true, false});
        stroke.setMarkPenDirection(new float[]{0.5f, 1.5f});
        stroke.setRecognPoints(new int[]{8, 9});
        stroke.setRecognFlags(new int[]{1});
        stroke.setRecognTimestamps(new long[]{123456789012L});
        Geometry geometry = new Geometry();
        geometry.setPoints(new float[]{1.5f, 2.5f});
        Element full = new Element();
        full.setUUID("uuid-1");
        full.setStroke(stroke);
        full.setGeometry(geometry);
        full.setAngles(new short[]{-1, 2});
        full.setContoursSrc(new float[][]{{1f, 2f}, {}});

        // The later opElementPointData calls find uuid-1 by itself, so reading the file back also
        // puts the element into the cache.
        File saved = new File(pluginDir(), "trails.tmp");
        FileUtils.saveTrailsAsTemp(saved, Arrays.asList(full));
        List<Object> maps = ElementCacheTest.pluginApp(api).readElementArrayFromFile(saved.getPath()).toArrayList();
        // Geometry float pairs come back in the read array as {x, y} maps of doubles.
        assertEquals(List.of(Map.of("x", 1.5, "y", 2.5)), asMap(asMap(maps.get(0)).get("geometry")).get("points"));
        // Expected answers for types 0 to 7. Angles come as int x/y pairs and contours as lists of
        // double points, with the empty row kept. Then come stroke points, pressures, erased trail
        // numbers and draw flags. Mark pen direction comes as double pairs. Recognition points are
        // joined with their flag and their timestamp, the timestamp as a double.
        Object[] points = {
                List.of(Map.of("x", -1, "y", 2)),
                List.of(List.of(Map.of("x", 1.0, "y", 2.0)), List.of()),
                List.of(Map.of("x", 1, "y", 2), Map.of("x", 3, "y", 4)),
                List.of(5, 6),
                List.of(7),
                List.of(true, false),
                List.of(Map.of("x", 0.5, "y", 1.5)),
                List.of(Map.of("x", 8, "y", 9, "flag", 1, "timestamp", 123456789012.0))};
        for (int type = 0; type < points.length; type++) {
            int t = type;
            // The pair 0, count - 1 covers the whole array: type 2 has two points, so it asks for
            // 0 and 1.
            int count = ((List<?>) points[type]).size();
            assertEquals("type " + type, points[type],
                    call(p -> api.opElementPointData("uuid-1", t, 2, array(0, count - 1), null, null, p)));
        }
    }
}
