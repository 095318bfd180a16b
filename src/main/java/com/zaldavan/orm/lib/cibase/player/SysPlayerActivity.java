/*
 * Plays video through the LocalVideoView in its layout and fills in the hooks of
 * AbsPlayerActivity. Completion, error and prepared callbacks from the view are passed on to the
 * base onCompletion_2, onError_2 and onPrepared_2. DlFactory downloads are paused while this
 * screen exists and restarted when it is destroyed.
 */
package com.zaldavan.orm.lib.cibase.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.ui.view.player.AbsPlayer;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.player.cache.IVideoUrl;
import com.zaldavan.orm.lib.cibase.player.play.AbsPlayerActivity;
import com.zaldavan.orm.lib.cibase.player.play.LocalVideoView;

public class SysPlayerActivity extends AbsPlayerActivity{



	@Override
	public int getLayout() {
		return R.layout.orm_widget_v_video_sys;
	}

	@Override
	protected AbsPlayer getPlayerView() {
		LocalVideoView vv = (LocalVideoView) findViewById(R.id.vv);
		bindListeners(vv);
		return vv;
	}

	@Override
	protected void jamesPlay(IVideoUrl.Source currentVSource) {
		playerView.setVisibility(View.VISIBLE);
		if (currentVSource != null && !StringUtils.isNull(currentVSource.url)) {
			setIsLocalPlayStatus(false);
			playerView.playVideo(currentVSource.url);
		} else {
			RLToast.showRLToast(getBaseContext(), ResUtils.getRes(
					getBaseContext())
					.getString("cw_player_error_url"));
		}
	
	}

	private void bindListeners(LocalVideoView vv) {
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				SysPlayerActivity.this.onCompletion_2();
			}

		});
		vv.setOnErrorListener(new LocalVideoView.OnCssErrorListener() {
			
			@Override
			public boolean onCssError(MediaPlayer mp, String message, int what, int extra) {
				return SysPlayerActivity.this.onError_2(what, extra);
			}
		});
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				logger.e("onPrepared");
				SysPlayerActivity.this.onPrepared_2();
			}
		});
	}


	@Override
	protected void onDestroy() {
		DlFactory.getInstance(this).startAll();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate because the base onCreate ends by starting playback through
		// jamesPlay, so downloads are already paused when the stream opens.
		DlFactory.getInstance(this).pauseAll();
		super.onCreate(savedInstanceState);
		setStatusBarHoldTxtColorType("1");
	}
	
	@Override
	public boolean onError_2(int what, int extra) {
		super.onError_2(what, extra);
		logger.e("onCompletion -- "+what+"---"+extra);

		RLToast.showRLToast(getBaseContext(), ResUtils.getRes(
				getBaseContext())
				.getString("cw_player_noknow_error"));
		// doBack(false) saves the last ticked position as the resume point, not "over". Returning
		// true reports the error as handled.
		doBack(false);
		return true;
	}

	@Override
	public void onProgressChanged_2(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The base tick also moves the bar with setProgress, which arrives here with fromUser
		// false, so only user drags seek.
		if(fromUser){
			playerView.seekTo2(progress);
		}
	}
}
