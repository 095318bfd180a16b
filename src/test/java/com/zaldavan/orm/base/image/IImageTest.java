/*
 * Exercises IImage against a local MockWebServer under Robolectric. Each download test enqueues
 * one response and passes its URL to IImage. It then polls until the shared listener records a
 * status, and checks the saved file, the media-scan broadcast, the MediaStore row or the share
 * chooser. The fields status and savedPath are written by the listener and read back after
 * Pictures.waitFor returns. The base64 and thumbnail test needs no server and works on an
 * in-memory bitmap and a file in the cache folder.
 */
package com.zaldavan.orm.base.image;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zaldavan.orm.lib.cibase.image.Pictures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Okio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IImageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private int status;
    private String savedPath;

    @Before
    public void setUp() throws Exception {
        Pictures.freshFolders();
        // Port 0 lets the OS pick a free port. The server must be started before servedPicture
        // calls server.url, which builds URLs on that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test frees the port and drops any enqueued response a test did
        // not consume.
        server.shutdown();
    }

    /**
     * Each call enqueues exactly one 40x30 PNG response. The nanoTime in the path keeps two calls
     * in one test from requesting the same path.
     */
    private String servedPicture() {
        server.enqueue(Pictures.png(40, 30));
        return server.url("/p" + System.nanoTime() + ".png").toString();
    }

    /**
     * status 0 means no answer yet. Every waitFor condition relies on IImage reporting a non-zero
     * status, such as STATUS_OK or STATUS_NOFILE.
     */
    private final IImage.OnImageLoadStatusListener listener = (url, s, filePath, wxId) -> {
        status = s;
        savedPath = filePath;
    };

    /** Robolectric's legacy ImageDecoder lacks the file-descriptor entry of API 35 that MediaStore.insertImage takes. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            // Reads the descriptor as a plain stream through the shadow's input-stream decoder,
            // using an 8192-byte buffer, so insertImage can decode the saved file.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void savesAPictureToTheGalleryAndSharesOneThroughTheFileProvider() throws Exception {
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs(); // as on a device
        IImage.savaUrlFileToAlbum(app, servedPicture(), listener);
        // Blocks until the listener has fired, since status stays 0 until then.
        Pictures.waitFor(() -> status != 0);
        assertEquals(IImage.STATUS_OK, status);
        assertTrue(new File(savedPath).length() > 0);
        // Only the most recent broadcast is checked, and it must be the media-scan request for the
        // saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(savedPath)), scan.getData());
        // Exactly one MediaStore row shows that the picture was also inserted into the gallery
        // once.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        IImage.savaUrlFileToShare(a, servedPicture(), listener);
        // Sharing reports through a started activity rather than the listener, so the wait polls
        // for it. peek leaves the intent in place for getNextStartedActivity below.
        Pictures.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must come from this FileProvider authority. Reading it back through the
        // content resolver shows it resolves to a non-empty file.
        assertEquals("com.zaldavan.orm.lib.ci.ormfileprovider", shared.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertTrue(Okio.buffer(Okio.source(in)).readByteArray().length > 0);
        }
    }

    @Test
    public void aMissingPictureIsReportedAsNoFile() throws Exception {
        // A 404 answer must be reported as STATUS_NOFILE, not as a saved file.
        server.enqueue(new MockResponse().setResponseCode(404));
        IImage.savaUrlFileToAlbum(app, server.url("/gone" + System.nanoTime() + ".png").toString(), listener);
        Pictures.waitFor(() -> status != 0);
        assertEquals(IImage.STATUS_NOFILE, status);
    }

    @Test
    public void base64AndThumbnails() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A round trip through a base64 string, as PNG at quality 90, must keep the 400x300 size.
        Bitmap back = IImage.stringToBitmap(IImage.bitmapToString(picture, 90, "png"));
        assertEquals(400, back.getWidth());
        assertEquals(300, back.getHeight());

        File f = new File(app.getCacheDir(), "big.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Asking for an 80x80 thumbnail of a 400x300 picture yields exactly 80x80, so the result
        // fills the requested box and does not keep the 4:3 shape.
        Bitmap thumb = IImage.getImageThumbnail(f.getPath(), 80, 80);
        assertEquals(80, thumb.getWidth());
        assertEquals(80, thumb.getHeight());
    }
}
