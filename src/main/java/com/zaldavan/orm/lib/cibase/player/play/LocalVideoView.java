/*
 * Adapts Android's VideoView to the AbsPlayer interface, mapping each suffixed method onto the
 * matching VideoView call. It keeps the MediaPlayer handed over at prepare time so it can report
 * the video size and change the speed. That player is forgotten whenever a new video starts or
 * playback is suspended or stopped.
 */
package com.zaldavan.orm.lib.cibase.player.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.view.player.AbsPlayer;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.player.vc.VideoCache;

/**
 * 系统 VideoView 播放器。网络地址在开启缓存播放（defaultSupportCachePlay 为 "1"）时经 VideoCache 播放。
 */
public class LocalVideoView extends VideoView implements AbsPlayer {

	/**
	 * Error callback that also receives a readable message built from the what and extra codes.
	 */
	public interface OnCssErrorListener {
		boolean onCssError(MediaPlayer mp, String message, int what, int extra);
	}

	private MediaPlayer mediaPlayer;
	private String currentUrl;
	private MediaPlayer.OnPreparedListener preparedListener;

	public LocalVideoView(Context context) {
		super(context);
		init();
	}

	public LocalVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Keeps the prepared MediaPlayer for the video size and the playback speed.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Captured before the client listener runs, so size and speed calls made from that
				// listener already see the player.
				mediaPlayer = mp;
				if (preparedListener != null) {
					preparedListener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		// Only stores the client listener; the wrapper installed in init stays registered with
		// VideoView and forwards to it.
		preparedListener = l;
	}

	public void setOnErrorListener(final OnCssErrorListener l) {
		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// With no listener, or one that returns false, the error is reported as unhandled
				// and left to VideoView's own handling.
				return l != null && l.onCssError(mp, "MediaPlayer error what=" + what + " extra=" + extra, what, extra);
			}
		});
	}

	@Override
	public void playVideo(String videoUrl) {
		currentUrl = videoUrl;
		// Cleared so size reads 0 and speed changes are ignored until the new video is prepared.
		mediaPlayer = null;
		String playUrl = videoUrl;
		// The http prefix also matches https. With caching on, the address may become a local
		// cached file or a loopback proxy URL, or stay unchanged.
		if (videoUrl.startsWith("http") && "1".equals(PreferCIUtils.getInstance(getContext()).getDefaultSupportCachePlay())) {
			playUrl = VideoCache.getInstance(getContext()).getProxyUrl(videoUrl);
		}
		setVideoPath(playUrl);
		requestFocus();
	}

	@Override
	public void pause2() {
		pause();
	}

	@Override
	public void resume2() {
		resume();
	}

	@Override
	public void suspend2() {
		mediaPlayer = null;
		suspend();
	}

	@Override
	public void start2() {
		start();
	}

	/**
	 * A position of 0 or less (-1: nothing to resume) starts where the player is.
	 */
	@Override
	public void start2(long recordedPosition) {
		if (recordedPosition > 0) {
			// Seeking before start makes playback begin at the saved position.
			seekTo((int) recordedPosition);
		}
		start();
	}

	@Override
	public void stopPlayback2() {
		mediaPlayer = null;
		stopPlayback();
	}

	@Override
	public void seekTo2(long i) {
		seekTo((int) i);
	}

	@Override
	public boolean isPlaying2() {
		return isPlaying();
	}

	@Override
	public long getCurrentPosition2() {
		return getCurrentPosition();
	}

	@Override
	public String getCurrentPlayUrl2() {
		return currentUrl;
	}

	@Override
	public void setPlaybackSpeed2(float speed) {
		// PlaybackParams exists from API 23. Before that level, or before prepare, the call does
		// nothing, and player errors are logged instead of thrown.
		if (mediaPlayer != null && Build.VERSION.SDK_INT >= 23) {
			try {
				mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	@Override
	public long getDuration2() {
		return getDuration();
	}

	@Override
	public int getVideoWidth() {
		return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
	}
}
