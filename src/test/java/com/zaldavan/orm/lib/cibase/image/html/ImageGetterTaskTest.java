/*
 * Tests ImageGetterTask against a local MockWebServer. fetch serves one response, runs the task
 * for a URL and waits until the listener reports back. It also checks that the same
 * ImageGetterTaskData object is returned in both the success and the failure case. The listener
 * stores the drawable only on success, so it stays null after a failed fetch.
 */
package com.zaldavan.orm.lib.cibase.image.html;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.zaldavan.orm.lib.cibase.image.Pictures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageGetterTaskTest {
    /**
     * A new server per test instance, shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();
    private ImageGetterTaskData done;
    private Drawable drawable;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Enqueues response, starts the server, runs the task for width and waits up to about 10 s for
     * either listener call.
     */
    private void fetch(MockResponse response, int width) throws Exception {
        server.enqueue(response);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ImageGetterTaskData data = new ImageGetterTaskData(server.url("/pic" + System.nanoTime() + ".png").toString());
        ImageGetterTask.create(RuntimeEnvironment.getApplication().getResources(), new ImageGetterTaskListener() {
            @Override
            public void onSuccess(ImageGetterTaskData taskData, Drawable d) {
                done = taskData;
                drawable = d;
            }

            @Override
            public void onFailed(ImageGetterTaskData taskData) {
                done = taskData;
            }
        }, data, width).execute();
        Pictures.waitFor(() -> done != null);
        // The listener must get back the very data object the task was created with.
        assertSame(data, done);
    }

    @Test
    public void fetchesAnImageAsADrawableScaledToTheWidth() throws Exception {
        fetch(Pictures.png(80, 40), 40);
        // The 80x40 picture scaled to width 40 by 40/80 gives 40x20 bounds.
        assertEquals(new Rect(0, 0, 40, 20), drawable.getBounds());
    }

    @Test
    public void aBadUrlCallsOnFailed() throws Exception {
        fetch(new MockResponse().setResponseCode(404), 40);
        // A 404 must reach onFailed, which leaves drawable unset.
        assertNull(drawable);
    }
}
