/*
 * Robolectric tests of picking a picture for a web page's file input through RLPicActivity's
 * chooser popup, which offers camera, gallery and cancel. awaitPicture registers a file-chooser
 * callback that writes into handedBack and answered, and chooseWay opens the popup and returns it
 * for a button click. Before each test, setUp rebuilds the DirUtils folders and grants the camera
 * and storage permissions. Each test then answers the started activities with shadow results. Work
 * done off the main thread is awaited with Pictures.waitFor, which keeps running the main looper
 * until the result is posted.
 */
package com.zaldavan.orm.lib.cibase.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.PermissionUtils.REQUESTCODE;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicturePickTest {
    /**
     * The Uri array given to the page's file-chooser callback; it stays null when the callback is
     * given null.
     */
    private Uri[] handedBack;
    /**
     * Set on any call of the callback, so the cancel test can tell a null answer from no answer at
     * all.
     */
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        // Rebuilt for this run's application, so the getPicDir compared in the gallery test points
        // at this run's folders.
        Pictures.freshFolders();
        // Granted on the shadow application, so permission checks for these two request codes pass
        // without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(REQUESTCODE.CODE_CAMERA.getPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(REQUESTCODE.CODE_STORAGE.getPermission());
    }

    /** A camera-sized JPEG (over the 300 KB that triggers processing) stored turned by EXIF orientation. */
    static File photo(File f, int w, int h, int orientation) throws Exception {
        // The DCIM subfolder may not exist yet, and FileOutputStream cannot create missing parent
        // folders.
        f.getParentFile().mkdirs();
        // Pictures.jpeg closes the stream itself.
        Pictures.jpeg(new FileOutputStream(f), w, h);
        // The pixels keep their stored w x h and only the tag says to turn them, so an upright
        // result has width and height swapped.
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    /** The page in wv waits on its file input for a picture. */
    private void awaitPicture(CIWebView wv) {
        // The parameters describe a single-file pick of images without capture; createIntent is
        // never needed by this test double.
        wv.getChromeClient().onShowFileChooser(wv, uris -> {
                    handedBack = uris;
                    answered = true;
                }, new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    /** showChooseWay's popup, camera and gallery offered. */
    private static View chooseWay(RLPicActivity a) {
        // The popup is anchored on the decor view, and idling the looper lets it be shown before
        // the shadow looks it up.
        a.showChooseWay(a.getWindow().getDecorView());
        JsPage.idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(popup.findViewById(R.id.camaraBtn));
        assertNotNull(popup.findViewById(R.id.galleryBtn));
        return popup;
    }

    /**
     * A 500x400 photo tagged ROTATE_90 must come back 400 wide and 500 high, saved in the picture
     * folder and smaller than the picked file.
     */
    @Test
    public void aGalleryPictureIsTurnedUprightCompressedAndHandedBack() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        awaitPicture(page.webView);
        // The nanoTime suffix gives each run its own file name.
        File picked = photo(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/p" + System.nanoTime() + ".jpg"),
                500, 400, ExifInterface.ORIENTATION_ROTATE_90);
        chooseWay(page.activity).findViewById(R.id.galleryBtn).performClick();

        // Gallery picking runs in a fragment host activity, and the fragment class is named by the
        // extra_frag_class extra.
        Intent gallery = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ImageSwitcherFragment.class.getName(), gallery.getStringExtra("extra_frag_class"));
        // The selected paths go back under extra_first; the cast selects the Serializable overload
        // of putExtra.
        shadowOf(page.activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putExtra("extra_first", (Serializable) new ArrayList<>(Arrays.asList(picked.getPath()))));
        // Up to 400 rounds of 25 ms, about 10 s, before the assertion in waitFor fails.
        Pictures.waitFor(() -> handedBack != null);

        File result = new File(handedBack[0].getPath());
        // getPicDir ends with a separator, so the separator is appended to the parent before
        // comparing.
        assertEquals(DirUtils.getInstance().getPicDir(), result.getParent() + File.separator);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to check the turned dimensions.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getPath(), o);
        assertEquals(400, o.outWidth);
        assertEquals(500, o.outHeight);
        assertTrue(result.length() < picked.length());
    }

    /** The project's own pages turn cropping off; an app page keeping RLPicActivity's default crops. */
    public static class CroppingPage extends RLPicActivity {
        /**
         * The paths RLPicActivity hands back, or null until it does.
         */
        List<String> handed;

        @Override
        public void showImageChangedCallback(List<String> paths) {
            handed = paths;
        }
    }

    /**
     * The camera writes a 64x48 JPEG, the crop step is then checked for its input and outputX, and
     * the size x size crop result must be the one path handed back.
     */
    @Test
    public void aTakenPhotoIsCroppedToTheConfiguredSizeAndHandedBack() throws Exception {
        CroppingPage a = Robolectric.buildActivity(CroppingPage.class).setup().get();
        chooseWay(a).findViewById(R.id.camaraBtn).performClick();

        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app's part: a JPEG written to the EXTRA_OUTPUT Uri of the capture intent.
        Pictures.jpeg(a.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 64, 48);
        // The data is null because a capture with EXTRA_OUTPUT leaves its picture at that Uri.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content", crop.getData().getScheme());
        // The crop input must be a content Uri that already holds the captured bytes.
        assertTrue(a.getContentResolver().openInputStream(crop.getData()).available() > 0);
        // The configured size is the orm_widget_image_default_width dimension; the crop intent
        // must ask for that outputX.
        int size = a.getResources().getDimensionPixelSize(R.dimen.orm_widget_image_default_width);
        assertEquals(size, crop.getIntExtra("outputX", 0));
        // The crop app's part: a square picture of the configured size written to the crop's
        // EXTRA_OUTPUT.
        Pictures.jpeg(a.getContentResolver().openOutputStream((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), size, size);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Pictures.waitFor(() -> a.handed != null);
        assertEquals(1, a.handed.size());
        assertEquals(size, BitmapFactory.decodeFile(a.handed.get(0)).getWidth());
    }

    /**
     * Cancel must call the callback with null so the page's file input is released, and no picking
     * activity may be started.
     */
    @Test
    public void cancellingTheChoiceReleasesThePagesFileInput() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        awaitPicture(page.webView);
        chooseWay(page.activity).findViewById(R.id.cancelBtn).performClick();
        assertTrue(answered);
        assertNull(handedBack);
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
