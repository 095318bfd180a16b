/*
 * Drives DownloadActivity with two stored records: an unfinished video in status -2 and a finished
 * PDF in status -3, whose file is empty. It finds each fragment's ListView, waits for one row in
 * each, and checks that the paused label shows and that a DOWNLOADCHANGE broadcast updates the
 * row's progress. Tapping play on the PDF must start an ACTION_VIEW intent typed application/pdf.
 * In the long-click dialog, Cancel must keep the item, while the first entry must remove it; the
 * service intent that removal starts is run in DownloadService, which must delete both the file
 * and the record.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.lib.ci.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * Every record gets a loopback URL made from its id and a progress of 40; the status codes
     * used here are -2 (shown as "Paused"), -3 (listed as finished) and 3 (running).
     */
    private static DownloadInfo info(int id, String title, int status, int fileType, String path) {
        DownloadInfo info = new DownloadInfo();
        info.downloadId = id;
        info.url = "http://127.0.0.1/" + id;
        info.title = title;
        info.status = status;
        info.fileType = fileType;
        info.localPath = path;
        info.progress = 40;
        return info;
    }

    /**
     * Matches the exact fragment class, so subclasses are ignored; returns null when no such
     * fragment is attached.
     */
    private static ListView list(DownloadActivity activity, Class<?> fragment) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == fragment) {
                return (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsUnfinishedAndFinishedOpensAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager.init(app); // as ORM.initDelayedModules does
        // Points DirUtils, FileProvider and DownloadService at this test's data dir.
        DownloadServiceTest.freshDirs(app);
        File pdf = new File(app.getFilesDir(), "report.pdf");
        // An empty file is enough, because only the viewer's type and the file's deletion are
        // checked.
        new FileOutputStream(pdf).close();
        DownloadResolver resolver = new DownloadResolver(app);
        resolver.saveInfo(info(11, "Lecture", -2, DownloadInfo.VIDEO, null));
        resolver.saveInfo(info(12, "Report", -3, DownloadInfo.PDF, pdf.getPath()));

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView unfinished = list(activity, DownloadUnFinishFragment.class);
        final ListView finished = list(activity, DownloadFinishFragment.class);
        // The lists fill in asynchronously; the empty step means each pass only pumps the main
        // looper and sleeps.
        DownloadServiceTest.waitFor(() -> unfinished.getChildCount() == 1 && finished.getChildCount() == 1, () -> { });
        View row = unfinished.getChildAt(0);
        assertEquals("Lecture", text(row, R.id.title));
        assertEquals("Paused", text(row, R.id.tvProgress));
        // progress of the running download reaches its row
        DownloadInfo running = info(11, "Lecture", 3, DownloadInfo.VIDEO, null);
        running.progress = 60;
        // The broadcast reuses id 11 with status 3 and progress 60, so it updates the existing
        // row, which must then end in "60%" with its bar at 60.
        app.sendBroadcast(new Intent(DownloadManager.DOWNLOADCHANGE).putExtra("info", running));
        DownloadServiceTest.waitFor(() -> text(unfinished.getChildAt(0), R.id.tvProgress).endsWith("60%"), () -> { });
        assertEquals(60, ((ProgressBar) unfinished.getChildAt(0).findViewById(R.id.progressbar)).getProgress());

        // a finished PDF opens in a viewer for its type
        assertEquals("Report", text(finished.getChildAt(0), R.id.title));
        finished.getChildAt(0).findViewById(R.id.play).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // Cancel keeps the item, Delete removes it with its file
        finished.getChildAt(0).performLongClick();
        // After Cancel the adapter still holds one item, and no service has been started.
        ShadowDialog.getLatestDialog().findViewById(com.zaldavan.orm.base.R.id.cancel).performClick();
        assertEquals(1, finished.getAdapter().getCount());
        assertNull(shadowOf(app).getNextStartedService());
        finished.getChildAt(0).performLongClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.zaldavan.orm.base.R.id.itemLayout)).getChildAt(0).performClick();
        assertEquals(0, finished.getAdapter().getCount());
        Intent delete = shadowOf(app).getNextStartedService();
        // The captured intent is run through a newly created DownloadService; only record 12 and
        // its file go, while record 11 stays.
        Robolectric.buildService(DownloadService.class, delete).create().startCommand(0, 0);
        assertFalse(pdf.exists());
        assertNull(resolver.queryDownloadInfoById(12));
        assertNotNull(resolver.queryDownloadInfoById(11));
    }
}
