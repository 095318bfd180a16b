package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.Manifest;
import android.graphics.Bitmap;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** cipFileMgr jobs from a page: file handles, path operations, listing and search, storage and config. */
@RunWith(RobolectricTestRunner.class)
public class CIPFileMgrTest {
    /**
     * Passed as the last argument of every job call, in the place of the page's callback.
     */
    private static final Object CB = JsPage.CALLBACK;
    private JsPage page;
    private File ci;

    @Before
    public void setUp() {
        page = openPage();
        ci = new File(DirUtils.getInstance().getCIDir());
    }

    /** Opens the template's page with the storage permission granted. */
    public static JsPage openPage() {
        // Granted before the page opens, so the file jobs run with read and write storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return JsPage.open("citp://www/index.html");
    }

    /** Calls cipFileMgr.method(args..., callback) and waits for the callback; returns its values. */
    static JSONArray call(JsPage page, String method, Object... args) throws Exception {
        // Drops the scripts recorded so far, so that next() cannot pick up an older callback.
        page.newScripts();
        // Copies args into an array one slot longer and puts CB in the last slot: ("h", "0")
        // becomes ("h", "0", CB).
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = CB;
        page.call("cipFileMgr", method, all);
        return next(page);
    }

    /** Waits for the page's next callback; returns its values (without task id and permanent flag). */
    public static JSONArray next(JsPage page) throws Exception {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), and each pass reads only the
        // scripts that are new since the previous pass.
        for (int i = 0; i < 1000; i++) {
            JSONArray a = JsPage.lastCall(page.newScripts(), "cipCallback.callback");
            if (a != null) {
                // Removing index 0 twice drops the first two values: a callback [id, flag, "1",
                // "x"] comes back as ["1", "x"].
                a.remove(0);
                a.remove(0);
                return a;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback");
    }

    public static File write(File f, String text) throws Exception {
        // Creates any missing parent folders; returns f so that a test can write a file and keep a
        // reference to it in one step.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void fileHandlesCreateWriteReadSeekAndDelete() throws Exception {
        // Deleted first so that createFile starts with no file present.
        new File(ci, "h.txt").delete();
        assertEquals("1", page.call("cipFileMgr", "createFile", "h", "ci://h.txt", CB));
        assertEquals("1", page.call("cipFileMgr", "writeFile", "h", "0", "hello world", CB));
        assertEquals("hello", page.call("cipFileMgr", "readFile", "h", "0", "5", CB));
        // readNext continues from the offset that readFile left: "hello" ends at 5, so 6
        // characters give " world" and leave the offset at 11.
        assertEquals(" world", page.call("cipFileMgr", "readNext", "h", "6", CB));
        // readPre reads backwards from offset 11: the five characters before it are "world", and
        // the offset moves back to 6, as the next check shows.
        assertEquals("world", page.call("cipFileMgr", "readPre", "h", "5", CB));
        assertEquals("6", page.call("cipFileMgr", "getReaderOffset", "h", CB));
        // readPercent starts at a percentage of the size: 40% of 11 is 4.4, so 3 characters from
        // offset 4 give "o w".
        assertEquals("o w", page.call("cipFileMgr", "readPercent", "h", "3", "40", CB));
        page.call("cipFileMgr", "seekFile", "h", "2", CB);
        // After seekFile to 2, the next three characters are "llo".
        assertEquals("llo", page.call("cipFileMgr", "readNext", "h", "3", CB));
        page.call("cipFileMgr", "seekEndOfFile", "h", CB);
        assertEquals("11", page.call("cipFileMgr", "getReaderOffset", "h", CB));
        page.call("cipFileMgr", "seekBeginOfFile", "h", CB);
        assertEquals("0", page.call("cipFileMgr", "getReaderOffset", "h", CB));
        assertEquals("11", page.call("cipFileMgr", "getFileSize", "h", CB));
        assertEquals(new File(ci, "h.txt").getPath(), page.call("cipFileMgr", "getFilePath", "h", CB));
        // Type "0" marks a plain file; getFileTypeByPath below gives "1" for a folder.
        assertEquals("0", page.call("cipFileMgr", "getFileTypeByID", "h", CB));
        assertEquals("1", page.call("cipFileMgr", "isFileExistByID", "h", CB));
        // readFileAsync answers through the callback with the id and the whole text.
        assertEquals(Arrays.asList("h", "hello world"), list(call(page, "readFileAsync", "h", "0")));

        // opened again read-only under another id, then closed
        assertEquals("1", page.call("cipFileMgr", "openFile", "r", "ci://h.txt", "1", CB));
        assertEquals("hello", page.call("cipFileMgr", "readFile", "r", "0", "5", CB));
        page.call("cipFileMgr", "closeFile", "r", CB);
        // Cleared so that the error logged by the next read is the first new script.
        page.newScripts();
        // Reading a closed id returns an empty string and logs a console.error; the call itself
        // does not fail.
        assertEquals("", page.call("cipFileMgr", "readFile", "r", "0", "5", CB));
        assertTrue(page.newScripts().get(0).startsWith("console.error(\"cipFileMgr."));

        assertEquals("1", page.call("cipFileMgr", "deleteFileByID", "h", CB));
        assertFalse(new File(ci, "h.txt").exists());
    }

    @Test
    public void secureFileIsStoredEncryptedAndReadBackWithItsPassword() throws Exception {
        File f = new File(ci, "s.dat");
        f.delete();
        assertEquals("1", page.call("cipFileMgr", "createSecure", "s1", "ci://s.dat", "pw", CB));
        assertEquals("1", page.call("cipFileMgr", "writeFile", "s1", "0", "secret text", CB));
        page.call("cipFileMgr", "closeFile", "s1", CB);
        // The bytes on disk differ from the written text, so the text is not stored as plain text.
        assertNotEquals("secret text", new String(Files.readAllBytes(f.toPath()), "UTF-8"));

        assertEquals("1", page.call("cipFileMgr", "openSecure", "s2", "ci://s.dat", "0", "pw", CB));
        // Reading 4 characters from offset 7 of "secret text" gives "text", so offsets count over
        // the decrypted text.
        assertEquals("text", page.call("cipFileMgr", "readFile", "s2", "7", "4", CB));
        // A wrong password still opens the file; only the content that is read differs.
        assertEquals("1", page.call("cipFileMgr", "openSecure", "s3", "ci://s.dat", "0", "other", CB));
        assertNotEquals("secret text", page.call("cipFileMgr", "readFile", "s3", "0", "0", CB));
    }

    @Test
    public void missingFileGivesItsErrorToThePage() throws Exception {
        // Cleared so that the two errors below are exactly the new scripts.
        page.newScripts();
        assertEquals("0", page.call("cipFileMgr", "openFile", "m", "ci://none/missing.txt", "1", CB));
        assertEquals("0", page.call("cipFileMgr", "openSecure", "m", "ci://none/missing.txt", "0", "pw", CB));
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_file_does_not_exist);
        // Each failed open logs one console.error naming the job and the app's file-missing
        // message, in call order.
        assertEquals(Arrays.asList("console.error(\"cipFileMgr.openFile : " + error + "\");",
                "console.error(\"cipFileMgr.openSecure : " + error + "\");"), page.newScripts());
        // isFileExistByPath does not treat a missing path as an error; it answers "0" through the
        // callback.
        assertEquals(Arrays.asList("m", "0"), list(call(page, "isFileExistByPath", "m", "ci://none/missing.txt")));
    }

    @Test
    public void pathOperations() throws Exception {
        File a = write(new File(ci, "p/a.txt"), "abc");
        new File(ci, "p/c.txt").delete();
        // copyFile answers [id, "1"] on success.
        assertEquals(Arrays.asList("1", "1"), list(call(page, "copyFile", "1", "ci://p/a.txt", "ci://p/b.txt")));
        // renameFile answers in a different shape: the status first, then an empty string, with no
        // id.
        assertEquals(Arrays.asList("1", ""), list(call(page, "renameFile", "2", "ci://p/b.txt", "ci://p/c.txt")));
        assertEquals("abc", new String(Files.readAllBytes(new File(ci, "p/c.txt").toPath()), "UTF-8"));
        assertEquals(Arrays.asList("3", "1"), list(call(page, "isFileExistByPath", "3", "ci://p/c.txt")));
        assertEquals(Arrays.asList("4", "1"), list(call(page, "deleteFileByPath", "4", "ci://p/c.txt")));
        assertFalse(new File(ci, "p/c.txt").exists());
        // Type "1" for the folder p and "0" for the file a.txt.
        assertEquals(Arrays.asList("5", "1"), list(call(page, "getFileTypeByPath", "5", "ci://p")));
        assertEquals(Arrays.asList("5", "0"), list(call(page, "getFileTypeByPath", "5", "ci://p/a.txt")));
        // The expected text is built from the file's own lastModified in this pattern and the
        // default time zone.
        String modified = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(a.lastModified());
        assertEquals(Arrays.asList("6", modified), list(call(page, "getFileLastModifiedTime", "6", "ci://p/a.txt")));
        // No id argument is passed here, so the answer holds only the path.
        assertEquals(Arrays.asList(a.getPath()), list(call(page, "getFileRealPath", "ci://p/a.txt")));
        // Base64 of the three bytes written to a.txt.
        assertEquals(Arrays.asList("YWJj"), list(call(page, "getFileBase64", "ci://p/a.txt")));
        // getFileMD5 takes one JSON object holding the id and the path; it answers with the id and
        // the hex digest of the file's bytes.
        assertEquals(Arrays.asList("7", "900150983cd24fb0d6963f7d28e17f72"),
                list(call(page, "getFileMD5", "{\"id\":\"7\",\"path\":\"ci://p/a.txt\"}")));
        assertEquals(Arrays.asList("8", "3"), list(call(page, "getFileSizeByPath", "8", "ci://p/a.txt")));

        File png = new File(ci, "p/i.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40x40 PNG is written so the job has an image it can decode.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asks for a 20x20 thumbnail; only the id at index 0, non-empty data at index 1 and the
        // format at index 5 are checked.
        JSONArray thumb = call(page, "getImageThumb", "9", "ci://p/i.png", "20", "20");
        assertEquals("9", thumb.getString(0));
        assertFalse(thumb.getString(1).isEmpty());
        assertEquals("png", thumb.getString(5));
    }

    @Test
    public void templateFolderRefusesWrites() throws Exception {
        write(new File(ci, "p/a.txt"), "abc");
        assertEquals("0", page.call("cipFileMgr", "createFile", "t", "citp://www/new.txt", CB));
        assertEquals("0", page.call("cipFileMgr", "createDir", "t", "citp://www/dir", CB));
        assertEquals("0", page.call("cipFileMgr", "deleteFileByPath", "t", "citp://www/index.html", CB));
        assertEquals(Arrays.asList("t", "0"), list(call(page, "copyFile", "t", "ci://p/a.txt", "citp://www/a.txt")));
        assertEquals(Arrays.asList("0", ""), list(call(page, "renameFile", "t", "ci://p/a.txt", "citp://www/a.txt")));
        // The refused rename leaves the source file in place.
        assertTrue(new File(ci, "p/a.txt").exists());
        // reading the template stays allowed
        assertEquals(Arrays.asList("t", "1"), list(call(page, "isFileExistByPath", "t", "citp://www/index.html")));
    }

    @Test
    public void listingAndSearch() throws Exception {
        File dir = new File(ci, "list");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "b.pdf"), "b");
        write(new File(dir, "sub/c.txt"), "c");
        write(new File(dir, "sub/d.pdf"), "d");
        JSONArray r = call(page, "getFileListByPath", "{\"path\":\"ci://list\"}");
        assertEquals("1", r.getString(0));
        // Without an option, only the folder's own files are listed; neither sub nor its files
        // appear.
        assertEquals(set("a.txt", "b.pdf"), set(new JSONArray(r.getString(1))));
        r = call(page, "getFileListByPath", "{\"path\":\"ci://list\",\"option\":0,\"suffixes\":[\".pdf\"]}");
        assertEquals(set("b.pdf"), set(new JSONArray(r.getString(1))));

        // With option 4, the search also covers subfolders and returns paths relative to the
        // searched folder; the keyword "c" matches only sub/c.txt.
        r = call(page, "search", "{\"path\":\"ci://list\",\"option\":4,\"keywords\":[\"c\"]}");
        assertEquals("1", r.getString(0));
        assertEquals(set("sub/c.txt"), set(new JSONArray(r.getString(1))));
        r = call(page, "search", "{\"path\":\"ci://list\",\"option\":4,\"suffixes\":[\".pdf\"]}");
        // A suffix alone finds .pdf files at both levels.
        assertEquals(set("b.pdf", "sub/d.pdf"), set(new JSONArray(r.getString(1))));
        // With option 6, a keyword together with a suffix keeps only the names that match both.
        r = call(page, "search", "{\"path\":\"ci://list\",\"option\":6,\"keywords\":[\"c\"],\"suffixes\":[\".txt\"]}");
        assertEquals(set("sub/c.txt"), set(new JSONArray(r.getString(1))));
        // exact-name options need keywords
        assertEquals(Arrays.asList("0", ""), list(call(page, "search", "{\"path\":\"ci://list\",\"option\":2}")));
    }

    @Test
    public void storageSizesCacheCleanAndTemplateConfig() throws Exception {
        assertTrue(Long.parseLong(page.call("cipFileMgr", "getStorageFreeSize", "0", CB)) > 0);
        File pic = new File(DirUtils.getInstance().getPicDir(), "x.jpg");
        write(pic, "x");
        // Cleaning removes the file in the picture folder.
        assertEquals(Arrays.asList("3", "1"), list(call(page, "cleanSystemCache", "3")));
        assertFalse(pic.exists());
        // The size comes with three decimals in units of 1024*1024 bytes: 524288 bytes give 0.500,
        // and the emptied folder gives 0.000.
        assertEquals(Arrays.asList("3", "0.000"), list(call(page, "getSystemCacheSize", "3")));
        Files.write(pic.toPath(), new byte[512 * 1024]);
        assertEquals(Arrays.asList("3", "0.500"), list(call(page, "getSystemCacheSize", "3")));

        assertEquals("Demo", page.call("cipFileMgr", "getValueByKeyFromWWW", "const", "properties", "appName", CB));
        // The xml lookup answers through the callback and echoes its three arguments before the
        // value.
        assertEquals(Arrays.asList("const", "xml", "serviceTel", "10000"),
                list(call(page, "getValueByKeyFromWWW", "const", "xml", "serviceTel")));
    }

    /**
     * Uses getString, so numbers in the array come back as text.
     */
    static java.util.List<String> list(JSONArray a) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    /**
     * Both set overloads make the listing checks independent of order.
     */
    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static HashSet<String> set(JSONArray values) throws Exception {
        return new HashSet<>(list(values));
    }
}
