package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.safe.ORMBase64;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.call;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.list;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.openPage;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Archives from a page: zip, zipFileList (with a password), zipFile, unzip, and the zip screen. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {
    private JsPage page;
    private File ci;

    @Before
    public void setUp() throws Exception {
        page = openPage();
        ci = new File(DirUtils.getInstance().getCIDir());
        write(new File(ci, "z/a.txt"), "aaa");
        write(new File(ci, "z/docs/b.txt"), "bbb");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void zipAndUnzip() throws Exception {
        File zip = new File(ci, "z/out.zip");
        File out = new File(ci, "unz1");
        // unzip answers "0" for a destination that does not exist, as the password test shows, so
        // the folder is made first.
        out.mkdirs();
        // zip answers with the id it was given, "1" for success and the archive's real path; the
        // folder entry keeps its name inside the archive, so b.txt comes back as docs/b.txt.
        assertEquals(Arrays.asList("1", "1", zip.getPath()),
                list(call(page, "zip", "1", "[\"ci://z/a.txt\",\"ci://z/docs\"]", "ci://z/out.zip")));
        assertEquals(Arrays.asList("1", out.getPath()), list(call(page, "unzip", "ci://z/out.zip", "ci://unz1", "")));
        assertEquals("aaa", read(new File(out, "a.txt")));
        assertEquals("bbb", read(new File(out, "docs/b.txt")));

        File one = new File(ci, "z/one.zip");
        // Removed first, so the checks below see an archive that zipFile made in this run.
        one.delete();
        assertEquals(Arrays.asList("2", "1", one.getPath()), list(call(page, "zipFile", "2", "ci://z/a.txt", "ci://z/one.zip")));
        assertEquals(Arrays.asList("1", out.getPath()), list(call(page, "unzip", one.getPath(), "ci://unz1", "")));
        // an archive among the app's assets is read into the cache first
        assertEquals(Arrays.asList("1", out.getPath()), list(call(page, "unzip", "file:///android_asset/www.zip", "ci://unz1", "")));
        // The asset archive unpacks with its own top folder, www, into the same destination.
        assertTrue(new File(out, "www/config/app.json").exists());
    }

    @Test
    public void zipWithPasswordUnzipsOnlyWithIt() throws Exception {
        File zip = new File(ci, "z/secret.zip");
        File out = new File(ci, "unz2");
        out.mkdirs();
        assertEquals(Arrays.asList("3", "1", zip.getPath()),
                list(call(page, "zipFileList", "3", "[\"ci://z/a.txt\"]", "ci://z/secret.zip", "pw")));
        // A wrong password still produces a callback, but its second value is "0"; the first value
        // is not checked.
        JSONArray wrong = call(page, "unzip", zip.getPath(), "ci://unz2", "bad");
        assertEquals("0", wrong.getString(1));
        assertEquals(Arrays.asList("1", out.getPath()), list(call(page, "unzip", zip.getPath(), "ci://unz2", "pw")));
        assertEquals("aaa", read(new File(out, "a.txt")));
        // the destination must exist
        assertEquals(Arrays.asList("0"), list(call(page, "unzip", zip.getPath(), "ci://none", "pw")));
    }

    @Test
    public void zipScreenListsAndOpensTheEntries() throws Exception {
        // Gives the archive a .pdf entry for the screen to open; only its name and header matter
        // here.
        write(new File(ci, "z/docs/c.pdf"), "%PDF-1.4");
        File zip = new File(ci, "z/screen.zip");
        call(page, "zip", "4", "[\"ci://z/a.txt\",\"ci://z/docs\"]", "ci://z/screen.zip");
        // The archive reaches the reader as Base64 text, not as a path.
        String data = ORMBase64.encodeToString(Files.readAllBytes(zip.toPath()));
        page.call("cipDocumentReader", "openData", data, "zip", "", "Archive", JsPage.CALLBACK);
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // openData starts NtFragActivity for a result and names the zip fragment in
        // extra_frag_class.
        assertEquals(SuiWuZipFragment.class.getName(), started.getStringExtra("extra_frag_class"));

        // The started intent is replayed into a real activity so that its grid can be inspected.
        NtFragActivity screen = Robolectric.buildActivity(NtFragActivity.class, started).setup().get();
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.listView);
        // At first only the archive's top level shows: the file and the folder.
        assertShows(grid, "a.txt", "docs");
        click(grid, "docs");
        assertShows(grid, "b.txt", "c.pdf");
        click(grid, "c.pdf");
        // Opening a PDF entry starts another screen, whose page args carry a url ending in the
        // entry's path.
        Intent pdf = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.zaldavan.orm.lib.ci.plugin.documentreader.PdfFragment", pdf.getStringExtra("extra_frag_class"));
        assertTrue(new JSONObject(pdf.getStringExtra("extra_page_args")).getString("url").endsWith("docs/c.pdf"));
    }

    /** Waits until the screen shows these names (in any order). */
    private static void assertShows(RecyclerView grid, String... names) throws Exception {
        java.util.List<String> shown = null;
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, until the sorted names
        // match; callers must therefore pass names already in sorted order.
        for (int i = 0; i < 1000 && !Arrays.asList(names).equals(shown); i++) {
            Thread.sleep(10);
            JsPage.idle();
            // Measures and lays out on every pass so that each adapter position has a view holder;
            // findViewHolderForAdapterPosition returns null for rows that were never laid out.
            grid.measure(0, 0);
            grid.layout(0, 0, 480, 800);
            shown = new java.util.ArrayList<>();
            for (int j = 0; j < grid.getAdapter().getItemCount(); j++) {
                shown.add(((TextView) grid.findViewHolderForAdapterPosition(j).itemView
                        .findViewById(R.id.textView)).getText().toString());
            }
            java.util.Collections.sort(shown);
        }
        // If polling timed out, this final check reports the last names seen.
        assertEquals(Arrays.asList(names), shown);
    }

    /**
     * Expects a grid already laid out by assertShows; if no row shows the name, it throws an
     * AssertionError carrying that name.
     */
    private static void click(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            android.view.View item = grid.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) item.findViewById(R.id.textView)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError(name);
    }
}
