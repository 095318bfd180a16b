/*
 * Opens a CIFragActivity through CIJumpPage's "CIImage" jump with the URL of a PNG served by a
 * local MockWebServer. It checks that the page hosts PreImageViewFragment and waits until its
 * ImageView holds a loaded picture. The picture must be scaled to the view's width with the same
 * aspect, and the request must have come from OkHttp.
 */
package com.zaldavan.orm.lib.cibase.image;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.ui.CIFragActivity;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreImageViewFragmentTest {

    @Test
    public void theCIImagePageShowsThePictureLoadedOverOkHttp() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(Pictures.png(120, 90));
        // Port 0 lets the server pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            CIGlobalXmlManager.parse(app);
            // Each run asks for its own path.
            String url = server.url("/p" + System.nanoTime() + ".png").toString();
            CIFragActivity a = Robolectric.buildActivity(CIFragActivity.class,
                    CIJumpPage.getJumpIntent(app, "CIImage", url, "{}", null).intent).setup().get();
            assertTrue(a.getCFragment() instanceof PreImageViewFragment);
            ImageView image = (ImageView) a.findViewById(R.id.imageView);
            // Loading happens off the main thread; waitFor runs the looper until a drawable with a
            // real width is set.
            Pictures.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
            Drawable shown = image.getDrawable();
            // Height follows from width times 90/120; for example, a view 480 wide gives a height
            // of 360.
            assertEquals(image.getWidth() * 90 / 120, shown.getIntrinsicHeight()); // the 120x90 picture fitted to the view
            assertTrue(server.takeRequest().getHeader("User-Agent").startsWith("okhttp/"));
        } finally {
            server.shutdown();
        }
    }
}
