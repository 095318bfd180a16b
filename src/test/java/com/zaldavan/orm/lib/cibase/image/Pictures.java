package com.zaldavan.orm.lib.cibase.image;

import android.graphics.Bitmap;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static org.junit.Assert.assertTrue;

/** Test helper: pictures made in the test, and waiting for work done off the main thread. */
public class Pictures {

    /** As in a new process: the DirUtils singleton gets the folders of this test's app. */
    public static void freshFolders() throws Exception {
        Field f = DirUtils.class.getDeclaredField("dirUtils");
        f.setAccessible(true);
        f.set(null, null);
        DirUtils.initDirUtils(RuntimeEnvironment.getApplication(), ORM.getInstance().isAssetHtml5());
    }

    /** A JPEG of noise, as a camera writes it; closes o. */
    public static void jpeg(OutputStream o, int w, int h) throws Exception {
        int[] px = new int[w * h];
        Random r = new Random(1);
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xff000000 | r.nextInt(0xffffff);
        }
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, o);
        o.close();
    }

    /** A w x h PNG served by a MockWebServer. */
    public static MockResponse png(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(o.toByteArray()));
    }

    /** Runs the main looper until done (background threads post their results to it). */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            JsPage.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
