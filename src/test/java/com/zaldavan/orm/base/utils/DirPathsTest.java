/*
 * Covers how UrlChange maps URL schemes to asset, file and CI-folder paths, and covers DirUtils'
 * per-type size totals and full clean. The write helper creates zero-filled files of a set byte
 * count under a DirUtils folder, so the size sums are exact.
 */
package com.zaldavan.orm.base.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DirPathsTest {

    /**
     * Creates the parent folders first, so nested names such as "v/b.mp4" work. The file holds
     * exactly the given number of zero bytes.
     */
    private static File write(String dir, String name, int bytes) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void urlSchemesMapToAssetsFilesAndTemplate() throws Exception {
        assertEquals("file:///android_asset/ormres/a.png", UrlChange.formatURL("asset://a.png"));
        assertEquals("res://drawable/aa_orm_default_img.png", UrlChange.formatURL("res://drawable/aa_orm_default_img.png"));
        assertEquals("file:///sdcard/a.txt", UrlChange.formatForLoadURL("file:///sdcard/a.txt"));
        assertEquals("/sdcard/a.txt", UrlChange.formatURL("file:///sdcard/a.txt"));
        assertEquals(DirUtils.getInstance().getCIDir() + "a.txt", UrlChange.formatURLForLocalAndNet("ci://a.txt"));
        try (InputStream in = UrlChange.getInputStream(RuntimeEnvironment.getApplication(), "citp://www/config/app.json")) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().trim().startsWith("{"));
        }
    }

    @Test
    public void cleanAllEmptiesEveryFolderAndRebuildsThem() throws Exception {
        DirUtils dirs = DirUtils.getInstance();
        File video = write(dirs.getVideoFileDir(), "v/b.mp4", 5);
        File audio = write(dirs.getAudioFileDir(), "c.amr", 3);
        File phone = write(dirs.getPhoneCache(), "d.tmp", 2);
        // Type 1 counts only the 5-byte video file, including the one in a nested folder. Type 2
        // counts only the 3-byte audio file.
        assertEquals(5, dirs.getAllFileSize(1));
        assertEquals(3, dirs.getAllFileSize(2));

        // Type 0 cleans every folder, including the phone cache.
        dirs.cleanAllFile(0);
        assertFalse(video.exists());
        assertFalse(audio.exists());
        assertFalse(phone.exists());
        assertEquals(0, dirs.getAllFileSize(1) + dirs.getAllFileSize(2));
        // Cleaning deletes the files but leaves the folders in place as directories.
        assertTrue(new File(dirs.getVideoFileDir()).isDirectory());
        assertTrue(new File(dirs.getPhoneCache()).isDirectory());
    }
}
