/*
 * Checks that a finished system download of an APK leads to an install intent. A custom
 * DownloadManager shadow answers every query with one prepared row: id 7, the package media type
 * and a local file URI. The test broadcasts ACTION_DOWNLOAD_COMPLETE for id 7, runs the main
 * looper and reads the started activity from the shadow application.
 */
package com.zaldavan.orm.lib.cibase.receiver;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.zaldavan.orm.lib.cibase.download.DownloadServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemDownloadReceiverTest.SystemDownloads.class)
public class SystemDownloadReceiverTest {

    /** The system downloader's record of one finished download (Robolectric's own has no media type). */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        /**
         * Static because Robolectric makes the shadow instance itself; the test sets the row
         * before broadcasting.
         */
        static MatrixCursor finished;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The query's filter is ignored, so any id gets this row.
            return finished;
        }
    }

    @Test
    public void installsTheApkOfAFinishedSystemDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the download folders for this run's application.
        DownloadServiceTest.freshDirs(app);
        // An empty file is enough, since only its path and type are checked.
        File apk = new File(app.getExternalFilesDir(null), "Download/ci/cache/app.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        SystemDownloads.finished = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_URI});
        // Id 7 matches the broadcast's EXTRA_DOWNLOAD_ID below.
        SystemDownloads.finished.addRow(new Object[]{7L, "application/vnd.android.package-archive", Uri.fromFile(apk).toString()});

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // The receiver runs on the main looper only when it is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Started from the application context, so the intent is recorded on the shadow
        // application.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("app.apk"));
    }
}
