/*
 * Checks the file pickers a page starts and the WebView's own file chooser, using three files that
 * setUp writes into a pick folder under DirUtils.getCIDir(). Each test triggers a picker, then
 * runStarted takes the screen the page started for a result, builds it and waits for its list. It
 * then lets a Picker lambda click rows and passes the screen's result code and intent back to the
 * page's activity. The page's answer is read with next(), except in the chooser test, which reads
 * it from the callback given to onShowFileChooser.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebChromeClient;

import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.next;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.openPage;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The file pickers: explorer, multiExplorer and scan from a page, and the WebView's file chooser. */
@RunWith(RobolectricTestRunner.class)
public class FilePickersTest {
    private JsPage page;
    private File dir;

    @Before
    public void setUp() throws Exception {
        page = openPage();
        dir = new File(DirUtils.getInstance().getCIDir(), "pick");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "b.txt"), "b");
        write(new File(dir, "c.pdf"), "c");
    }

    /** Opens the screen the page started, lets do() act on it and hands its result back to the page. */
    private Activity runStarted(Class<? extends Activity> type, Picker picker) throws Exception {
        // Consumes the next started-for-result request, so each request can be taken only once.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // The screen is started from a copy of the intent, which keeps started.intent for
        // receiveResult.
        Activity screen = Robolectric.buildActivity(type, new Intent(started.intent)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.fileList);
        // Polls until the adapter has items, up to 1000 rounds of 10 ms.
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            JsPage.idle();
        }
        // The layout gives every row a view holder, which click and the pickers look up by
        // position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        picker.pick(screen, list);
        JsPage.idle();
        // Delivers the screen's result to the page's activity as a return from the original
        // request.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        return screen;
    }

    /**
     * Lets each test express its clicks as a lambda that may throw.
     */
    interface Picker {
        void pick(Activity screen, RecyclerView list) throws Exception;
    }

    /**
     * Expects the list to be laid out already, as runStarted does.
     */
    private static void click(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void explorerReturnsTheChosenPath() throws Exception {
        page.newScripts();
        page.call("cipFileMgr", "explorer", "ci://pick", ".txt", JsPage.CALLBACK);
        runStarted(NtFragActivity.class, (screen, list) -> {
            // The .txt filter leaves a.txt and b.txt; position 1 is b.txt, as the check after the
            // screen confirms.
            assertEquals(2, list.getAdapter().getItemCount());
            click(list, 1);
        });
        assertEquals(new File(dir, "b.txt").getPath(), next(page).getString(0));

        // A file path in place of a folder is refused: one console.error is logged and no screen
        // is started.
        page.call("cipFileMgr", "explorer", "ci://pick/a.txt", JsPage.CALLBACK);
        assertEquals(Arrays.asList("console.error(\"cipFileMgr.explorer : "
                + page.activity.getString(R.string.cipfilemgr_error_parameter) + "\");"), page.newScripts());
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test
    public void multiExplorerReturnsAllChosenPaths() throws Exception {
        page.newScripts();
        page.call("cipFileMgr", "multiExplorer", "ci://pick", JsPage.CALLBACK);
        runStarted(NtFragActivity.class, (screen, list) -> {
            // No filter is given, so all three files show; positions 0 and 2 are a.txt and c.pdf.
            click(list, 0);
            click(list, 2);
            screen.findViewById(R.id.comfirm).performClick();
        });
        // The chosen paths arrive as a JSON object keyed by order, "0" then "1".
        JSONObject chosen = new JSONObject(next(page).getString(0));
        assertEquals(new File(dir, "a.txt").getPath(), chosen.getString("0"));
        assertEquals(new File(dir, "c.pdf").getPath(), chosen.getString("1"));
        assertEquals(2, chosen.length());
    }

    @Test
    public void scanReturnsTheFilesFoundByType() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = new File(DirUtils.getSDcardPath());
        // Two .doc files at different depths, plus a .txt that the suffix list leaves out.
        File doc = write(new File(sd, "docs/x.doc"), "x");
        write(new File(sd, "docs/y.txt"), "y");
        write(new File(sd, "z.doc"), "z");
        page.newScripts();
        page.call("cipFileMgr", "scan", "[\".doc\"]", "1", JsPage.CALLBACK);
        runStarted(NtFragActivity.class, (screen, list) -> {
            assertEquals(2, list.getAdapter().getItemCount());
            // Row order is not fixed, so the position of x.doc is found by its name.
            int x = ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.plugin_file_tv_file_name)).getText().equals("x.doc") ? 0 : 1;
            click(list, x);
            click(list, 1 - x); // the count allows one file only
            screen.findViewById(R.id.tvComfirm).performClick();
        });
        // Only the first click counts: the answer is a JSON array holding x.doc alone.
        assertEquals(new JSONArray().put(doc.getPath()).toString(), next(page).getString(0));
    }

    @Test
    public void webFileChooserGoesThroughTheFileExplorer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = write(new File(DirUtils.getSDcardPath(), "upload.pdf"), "%PDF");
        // A one-slot holder lets the lambda store the Uri array it receives.
        final Uri[][] chosen = new Uri[1][];
        page.webView.getChromeClient().onShowFileChooser(page.webView, uris -> chosen[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        // The chooser starts an activity with this action; peek leaves the request in place for
        // runStarted.
        assertEquals("com.zaldavan.orm.file.explorer",
                shadowOf(page.activity).peekNextStartedActivityForResult().intent.getAction());
        // Nothing is delivered before a file is chosen.
        assertNull(chosen[0]);
        runStarted(FileExplorerActivity.class, (screen, list) -> {
            // Clicks the row named upload.pdf, wherever it falls in the list.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                if ("upload.pdf".equals(((android.widget.TextView) row.findViewById(R.id.plugin_file_tv_file_name)).getText())) {
                    row.performClick();
                }
            }
        });
        // The callback gets exactly one Uri, built from the chosen file.
        assertEquals(Arrays.asList(Uri.fromFile(file)), Arrays.asList(chosen[0]));
    }
}
