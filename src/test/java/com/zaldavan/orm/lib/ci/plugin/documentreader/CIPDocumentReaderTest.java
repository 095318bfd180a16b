/*
 * Drives cipDocumentReader from a page through each of its document routes. PDFs open in a
 * PdfFragment hosted by NtFragActivity, and the test checks its page label and close button.
 * Office files go to an ACTION_VIEW intent, or to a reader action when one resolves. pdfToImage
 * renders one PNG per page, print hands a PDFPrintAdapter to PrintManager, and addPdfView lays a
 * PdfView over the web view. setUp writes a two-page PDF into the CI directory, and helpers from
 * CIPFileMgrTest open the page, write files and read the next callback.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.next;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.openPage;
import static com.zaldavan.orm.lib.ci.plugin.filemgr.CIPFileMgrTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** cipDocumentReader from a page: PDF viewer, office documents, PDF to images, printing, PdfView. */
@RunWith(RobolectricTestRunner.class)
public class CIPDocumentReaderTest {
    /**
     * A minimal PDF with two pages, each with a 60 by 80 media box; the page count of 2 and the
     * image width of 60 checked below follow from it.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 60 80]>>endobj\n"
            + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 60 80]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
    private JsPage page;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        page = openPage();
        pdf = write(new File(DirUtils.getInstance().getCIDir(), "doc/two.pdf"), PDF);
    }

    /** Opens the PdfFragment page the plugin started. */
    private Activity openStartedPdfPage() {
        // peek leaves the intent queued, so a later getNextStartedActivityForResult can still take
        // it when the result is delivered.
        Intent started = shadowOf(page.activity).peekNextStartedActivityForResult().intent;
        assertEquals(PdfFragment.class.getName(), started.getStringExtra("extra_frag_class"));
        // The fragment page is rebuilt from a copy of the started intent, whose extra_frag_class
        // names the fragment.
        return Robolectric.buildActivity(NtFragActivity.class, new Intent(started)).setup().get();
    }

    private static String pageText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_pdfview_page)).getText().toString();
    }

    /**
     * Giving the view a 300 by 400 size and scrolling down by 400 brings the second page into
     * view, so the label changes.
     */
    private static void scrollToLastPage(Activity screen) {
        PDFView view = (PDFView) screen.findViewById(R.id.pdfView);
        view.layout(0, 0, 300, 400);
        view.scrollTo(0, 400);
    }

    @Test
    public void openPdfShowsPageOfPagesAndAnswersOnClose() throws Exception {
        // After the path come "1", title, right-button text, an empty string and the callback.
        page.call("cipDocumentReader", "openDocumentReader", pdf.getPath(), "1", "Two", "Done", "", JsPage.CALLBACK);
        Activity screen = openStartedPdfPage();
        assertEquals("1/2", pageText(screen));
        scrollToLastPage(screen);
        assertEquals("2/2", pageText(screen));
        // The fragment is looked up by the tag "tag".
        PdfFragment fragment = (PdfFragment) ((NtFragActivity) screen).getSupportFragmentManager().findFragmentByTag("tag");
        assertEquals("Done", fragment.getRightText().getText().toString());
        // Pressing the right button sets the screen's result, which is then delivered to the page
        // by hand; the callback's first element is expected to be "1".
        fragment.getRightLayout().performClick();
        page.newScripts();
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("1", next(page).getString(0));

        // ISO-8859-1 maps each character of the text to one byte, so the Base64 data is exactly
        // the PDF bytes.
        String data = ORMBase64.encodeToString(PDF.getBytes("ISO-8859-1"));
        page.call("cipDocumentReader", "openData", data, "pdf", "base64", "Data", JsPage.CALLBACK);
        screen = openStartedPdfPage();
        assertEquals("1/2", pageText(screen));
        scrollToLastPage(screen);
        assertEquals("2/2", pageText(screen));
    }

    @Test
    public void missingPdfGivesTheErrorToastAndCallback() throws Exception {
        // A path that does not exist still starts the PDF page; the page then shows the reader's
        // toast, and a RESULT_CANCELED with no data makes the callback answer "0".
        page.call("cipDocumentReader", "openDocumentReader", pdf.getPath() + ".none.pdf", JsPage.CALLBACK);
        openStartedPdfPage();
        // Idled so the page's failed load has shown its toast before the toast is read.
        JsPage.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cipdocumentreader_toast),
                ShadowToast.getTextOfLatestToast());
        page.newScripts();
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("0", next(page).getString(0));
    }

    @Test
    public void officeDocumentsGoToTheReaderActionOrTheViewer() throws Exception {
        File docx = write(new File(pdf.getParentFile(), "a.docx"), "PK");
        // With no reader action resolvable, the file goes out as ACTION_VIEW on a file-provider
        // content URI built from its path under the CI directory.
        page.call("cipDocumentReader", "openDocumentReader", docx.getPath(), "1", "Word", JsPage.CALLBACK);
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.zaldavan.orm.lib.ci.ormfileprovider/orm_files/ci/doc/a.docx", view.getData().toString());

        // Once the package's reader action resolves, the same call starts that action for a result
        // instead, with url and title in a JSON string under extra_page_args.
        Intent reader = new Intent("com.zaldavan.tbs.reader").setPackage(page.activity.getPackageName());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = page.activity.getPackageName();
        info.activityInfo.name = "Reader";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(reader, info);
        page.call("cipDocumentReader", "openDocumentReader", docx.getPath(), "1", "Word", JsPage.CALLBACK);
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.zaldavan.tbs.reader", started.getAction());
        JSONObject args = new JSONObject(started.getStringExtra("extra_page_args"));
        assertEquals(docx.getPath(), args.getString("url"));
        assertEquals("Word", args.getString("title"));
    }

    @Test
    public void pdfToImageWritesOneImagePerPage() throws Exception {
        page.newScripts();
        page.call("cipDocumentReader", "pdfToImage", "ci://doc/two.pdf", JsPage.CALLBACK);
        // The callback's first element is a JSON array of image paths named after the PDF with a
        // zero-based page index, so two_0.png and two_1.png.
        JSONArray paths = new JSONArray(next(page).getString(0));
        assertEquals(2, paths.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(paths.getString(i).endsWith("/two_" + i + ".png"));
            assertEquals(60, BitmapFactory.decodeFile(paths.getString(i)).getWidth());
        }
        // A missing PDF answers an empty string rather than an empty array.
        page.call("cipDocumentReader", "pdfToImage", "ci://doc/none.pdf", JsPage.CALLBACK);
        assertEquals("", next(page).getString(0));
    }

    /**
     * A Robolectric shadow of PrintManager whose print records the job name and adapter and
     * returns null in place of a PrintJob; its fields are static, so they outlive a single test.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printHandsThePdfToThePrintManager() throws Exception {
        // Reset so that an adapter left by an earlier test cannot pass the check.
        RecordingPrintManager.adapter = null;
        page.call("cipDocumentReader", "print", "ci://doc/two.pdf", JsPage.CALLBACK);
        // Idled before the recorded adapter is checked.
        JsPage.idle();
        assertTrue(RecordingPrintManager.adapter instanceof PDFPrintAdapter);
        assertTrue(RecordingPrintManager.job.endsWith("two.pdf"));

        // onWrite is driven by hand with all pages and a new file; the adapter must report
        // ALL_PAGES and write the source PDF byte for byte.
        File out = new File(pdf.getParentFile(), "printed.pdf");
        // A one-element holder lets the anonymous callback keep the pages it was given.
        final PageRange[][] written = new PageRange[1][];
        RecordingPrintManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void addPdfViewPutsAPdfViewOverThePage() throws Exception {
        // x, y, width and height become the AbsoluteLayout parameters of a PdfView added directly
        // to the web view and found by id cipvideo_frag_id; it loads the two-page file, so its
        // page count is 2.
        page.call("cipDocumentReader", "addPdfView",
                "{\"width\":200,\"height\":300,\"x\":10,\"y\":20,\"follow\":1,\"filePath\":\"ci://doc/two.pdf\"}");
        PdfView view = (PdfView) page.webView.findViewById(R.id.cipvideo_frag_id);
        assertEquals(page.webView, view.getParent());
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        assertEquals(200, lp.width);
        assertEquals(300, lp.height);
        assertEquals(10, lp.x);
        assertEquals(20, lp.y);
        assertEquals(2, view.getPageCount());
    }
}
