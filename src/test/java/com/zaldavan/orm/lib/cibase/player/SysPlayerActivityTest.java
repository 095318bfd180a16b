/*
 * Robolectric tests of SysPlayerActivity. open builds it from an IVideoUrl whose three sources are
 * a local clip, a second URL and that URL with ?fhd. prepare plays the part of the VideoView's
 * MediaPlayer with a 60 s clip, and playTo moves the position and lets the progress tick run. Play
 * positions are kept per video id across activities, so tests that reopen use a nanoTime id and
 * expect resume, restart or a saved position. One test plays through VideoCache's local proxy and
 * then from its cached file.
 */
package com.zaldavan.orm.lib.cibase.player;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.image.Pictures;
import com.zaldavan.orm.lib.cibase.player.cache.IVideoUrl;
import com.zaldavan.orm.lib.cibase.player.cache.PlayExtendsResolver;
import com.zaldavan.orm.lib.cibase.player.play.LocalVideoView;
import com.zaldavan.orm.lib.cibase.player.vc.VideoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SysPlayerActivityTest {
    /**
     * Only compared as a video path; the shadow video view does not fetch it.
     */
    private static final String HD = "http://127.0.0.1:1/hd.mp4";

    /** The player opened with a local clip, a second source at url and a third one. */
    static SysPlayerActivity open(String id, String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // 1024 zero bytes are enough: the shadow view only records the path, it does not decode
        // it.
        try (FileOutputStream o = new FileOutputStream(clip)) {
            o.write(new byte[1024]);
        }
        IVideoUrl v = new IVideoUrl();
        v.id = id;
        v.title = "Clip";
        // The first source is the one played on opening, as asserted after prepare.
        v.sources.add(source("SD", clip.getPath()));
        v.sources.add(source("HD", url));
        v.sources.add(source("FHD", url + "?fhd"));
        Intent i = new Intent(app, SysPlayerActivity.class).putExtra("IVideoUrl", v).putExtra("supportAcceleratedPlay", 1);
        return Robolectric.buildActivity(SysPlayerActivity.class, i).setup().get();
    }

    static IVideoUrl.Source source(String name, String url) {
        IVideoUrl.Source s = new IVideoUrl.Source();
        s.name = name;
        s.url = url;
        return s;
    }

    /** Plays the role of the VideoView's MediaPlayer: prepares the path the view was given and reports it. */
    static ShadowVideoView prepare(SysPlayerActivity a) throws Exception {
        ShadowVideoView v = shadowOf((LocalVideoView) a.findViewById(R.id.vv));
        // Media info for the exact path lets ShadowMediaPlayer accept it as a data source; the
        // 60000 ms duration matches setDuration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(v.getVideoPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(v.getVideoPath());
        mp.prepare();
        v.setDuration(60000);
        // Calls the activity's own prepared listener, as the real view would after preparing.
        v.getOnPreparedListener().onPrepared(mp);
        ShadowLooper.idleMainLooper();
        return v;
    }

    /** Plays to pos (the shadow's clock does not run) and lets the progress tick read it. */
    static void playTo(SysPlayerActivity a, int pos) {
        ((LocalVideoView) a.findViewById(R.id.vv)).seekTo(pos);
        // Three seconds of looper time let the periodic progress tick read the position just set.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * The test switches to HD and then to double speed, plays to 1500 ms and leaves with back.
     * Reopening the same id must resume at 1500 ms and be playing.
     */
    @Test
    public void playsSourcesAtSpeedsAndResumesFromSavedPosition() throws Exception {
        String id = "video" + System.nanoTime();
        SysPlayerActivity a = open(id, HD);
        ShadowVideoView v = prepare(a);
        assertTrue(v.getVideoPath().endsWith("clip.mp4"));
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());

        // malv2 opens the source list; d_tv is its third entry and l_tv the one that picks HD.
        a.findViewById(R.id.malv2).performClick();
        TextView third = (TextView) a.findViewById(R.id.d_tv);
        assertEquals(View.VISIBLE, third.getVisibility());
        assertEquals("FHD", third.getText().toString());
        a.findViewById(R.id.l_tv).performClick();
        assertEquals(HD, v.getVideoPath());
        assertEquals("HD", ((TextView) a.findViewById(R.id.malv2)).getText().toString());
        // A switched source has to be prepared again.
        prepare(a);

        // The speed button opens the speed choices; h_tv must give X2.0.
        a.findViewById(R.id.beisuBtn).performClick();
        a.findViewById(R.id.h_tv).performClick();
        assertEquals("X2.0", ((TextView) a.findViewById(R.id.beisuBtn)).getText().toString());

        playTo(a, 1500);
        a.findViewById(R.id.backBtn).performClick();
        assertTrue(a.isFinishing());

        SysPlayerActivity again = open(id, HD);
        ShadowVideoView v2 = prepare(again);
        assertEquals(1500, ((LocalVideoView) again.findViewById(R.id.vv)).getCurrentPosition());
        assertEquals(ShadowVideoView.START, v2.getCurrentVideoState());
    }

    /**
     * The first play must go through a loopback proxy URL that serves the server's bytes. Once the
     * proxy keeps a copy, a second player must play the cached file with no further request, so
     * the server count stays at 1.
     */
    @Test
    public void urlPlaysThroughTheLocalCacheProxyThenFromTheCachedFile() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("video-bytes"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = server.url("/hd" + System.nanoTime() + ".mp4").toString();
        // Cache play is turned on through the stored default before VideoCache is set up.
        PreferCIUtils.getInstance(RuntimeEnvironment.getApplication()).storeDefaultSupportCachePlay("1"); // app.json defaultSupportCachePlay
        VideoCache.getInstance(RuntimeEnvironment.getApplication()).init(); // as the SDK's start does
        try {
            SysPlayerActivity a = open("v" + System.nanoTime(), url);
            a.findViewById(R.id.malv2).performClick();
            a.findViewById(R.id.l_tv).performClick();
            String played = shadowOf((LocalVideoView) a.findViewById(R.id.vv)).getVideoPath();
            // The message shows the played path when the assertion fails.
            assertTrue(played, played.startsWith("http://127.0.0.1:") && !played.equals(url));
            // Reading the whole body through the proxy is what lets it finish and keep its copy.
            assertEquals("video-bytes", new OkHttpClient().newCall(new Request.Builder().url(played).build()).execute().body().string());

            // the proxy keeps the copy once the last byte went out
            Pictures.waitFor(() -> !VideoCache.getInstance(a).getProxyUrl(url).startsWith("http"));
            // A new id starts the second player fresh.
            SysPlayerActivity b = open("v" + System.nanoTime(), url);
            b.findViewById(R.id.malv2).performClick();
            b.findViewById(R.id.l_tv).performClick();
            File cached = new File(shadowOf((LocalVideoView) b.findViewById(R.id.vv)).getVideoPath());
            assertEquals("video-bytes", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
            assertEquals(1, server.getRequestCount());
        } finally {
            // Reset so later tests do not play through the cache.
            PreferCIUtils.getInstance(RuntimeEnvironment.getApplication()).storeDefaultSupportCachePlay("");
            server.shutdown();
        }
    }

    /**
     * Completing near the end closes the player, and the saved position is cleared, so reopening
     * starts at 0.
     */
    @Test
    public void aFinishedVideoStartsAgainFromTheBeginning() throws Exception {
        String id = "video" + System.nanoTime();
        SysPlayerActivity a = open(id, HD);
        ShadowVideoView v = prepare(a);
        playTo(a, 59000);
        // null stands in for the MediaPlayer; the activity's listener is called directly.
        v.getOnCompletionListener().onCompletion(null);
        assertTrue(a.isFinishing());

        SysPlayerActivity again = open(id, HD);
        prepare(again);
        assertEquals(0, ((LocalVideoView) again.findViewById(R.id.vv)).getCurrentPosition());
    }

    /**
     * onError must report the error as handled and close the player with the unknown-error toast,
     * keeping the 4000 ms position in the play history of this id.
     */
    @Test
    public void aPlayerErrorClosesWithAToastAndKeepsThePosition() throws Exception {
        String id = "video" + System.nanoTime();
        SysPlayerActivity a = open(id, HD);
        ShadowVideoView v = prepare(a);
        playTo(a, 4000);
        assertTrue(v.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.cw_player_noknow_error), ShadowToast.getTextOfLatestToast());
        assertEquals("4000", new PlayExtendsResolver(a).queryByVideoId(id).getPlayHistory());
    }
}
