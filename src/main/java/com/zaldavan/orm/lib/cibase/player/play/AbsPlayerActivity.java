/*
 * Hosts a video player screen. It reads the video description and options from the launching
 * intent, builds the controls, restores a saved resume position and asks the subclass to start the
 * first source through jamesPlay. One Handler runs two timers: message 0 is a progress tick that
 * copies the player position into the seek bar and time label, and message 1 hides the control
 * bars after a delay. One right-hand panel with three slots serves for choosing either a source or
 * a speed, and sourceMode tells which. doBack stores the position, or "over", for the video id so
 * a later launch can resume.
 */
package com.zaldavan.orm.lib.cibase.player.play;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.ui.view.player.AbsPlayer;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.player.cache.IVideoUrl;
import com.zaldavan.orm.lib.cibase.player.cache.PlayExtends;
import com.zaldavan.orm.lib.cibase.player.cache.PlayExtendsResolver;

public abstract class AbsPlayerActivity extends BaseFragmentActivity {
	private TextView malvLabel;
	private TextView speedBtn;
	private TextView highTv;
	private TextView lowTv;
	private TextView defaultTv;
	private IVideoUrl videoUrl;
	/**
	 * Set to the first entry of videoUrl.sources in onCreate and later to the source tagged on a
	 * clicked slot. It is compared by identity.
	 */
	private IVideoUrl.Source currentSource;
	private SeekBar seekBar = null;
	private TextView durationView = null;
	private TextView playedView = null;
	private GestureDetector gestureDetector = null; // 手势识别类
	private ImageView playButton = null;
	private View topBar = null;
	private View bottomBar = null;
	private View loadingView = null;
	private View rightPanel = null;// 选择清晰度
	/**
	 * false为倍数
	 */
	private boolean sourceMode = true;
	/**
	 * Toggled by adjustStatusBarHeight. True means the next press resumes playback.
	 */
	private boolean isPaused = false; // 控制是否正在播放
	private boolean isFullScreen = false;
	/**
	 * Grows by tickInterval on each 100 ms tick that arrives before the player is prepared; after
	 * 5 such ticks it is 500.
	 */
	private int elapsedTicks = 0; // 控制时间走过多少
	private int tickInterval = 100; // 控制滚动条的时间间隔
	/**
	 * 0:不支持 其他:支持
	 */
	protected int acceleratedPlay = 0;
	/**
	 * 0不支持续播 1，支持续播
	 */
	protected int recordPlayPosition = 1;
	/**
	 * The label is shown on the speed button and the float is passed to setPlaybackSpeed2.
	 */
	private Pair<String, Float> currentSpeed = new Pair<String, Float>("X1.0",
			1.0f);
	/**
	 * Reads the slot's plain tag as a Source when sourceMode is true and as a speed Pair
	 * otherwise, because setSourceOptions and setSpeedOptions overwrite that tag each time the
	 * panel opens. The keyed integer tag is a separate slot set once in bindViews, so it still
	 * gives the 0 to 2 index used to highlight the chosen slot.
	 */
	View.OnClickListener sourceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (sourceMode) {
				IVideoUrl.Source source = (IVideoUrl.Source) arg0.getTag();
				// Identity check: tapping the slot of the source already playing only closes the
				// panel and refreshes the highlight.
				if (currentSource != source) {
					playerView.stopPlayback2();
					currentSource = source;
					setMaLvName(currentSource.name);
					jamesPlay(currentSource);
				}
			} else {
				@SuppressWarnings("unchecked")
				Pair<String, Float> tag = (Pair<String, Float>) arg0.getTag();
				if (currentSpeed != tag) {
					currentSpeed = tag;
					speedBtn.setText(tag.first);
					if (playerView.isPlaying2()) {
						// The speed is applied now only while playing; otherwise it is applied
						// when playback resumes.
						playerView.setPlaybackSpeed2(tag.second);
					}
				}

			}
			dissPopUpWindow();
			updateSourceColors((Integer) arg0.getTag(R.string.aa_orm_tag_tag_bean));
		}

	};

	private void dissPopUpWindow() {
		rightPanel.setVisibility(View.GONE);
	}

	/**
	 * Static, so every instance shares them. getScreenSize refreshes them in each onCreate, and
	 * both scale modes use them as bounds.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private boolean isPrepared = false;
	protected AbsPlayer playerView = null;
	/**
	 * Last known position, from the progress tick or the saved history. -1 means none:
	 * onCompletion_2 sets it, and it stays -1 when nothing is restored.
	 */
	protected int currentPosition = -1;

	private PlayExtendsResolver playExtendsResolver = null;
	private boolean wasPlaying = false;// 恢复时是否继续播放

	private boolean isLive = false;

	abstract protected void jamesPlay(IVideoUrl.Source currentVSource);

	abstract public int getLayout();
	
	abstract protected AbsPlayer getPlayerView();
	
	abstract public void onProgressChanged_2(SeekBar seekBar, int progress,
			boolean fromUser);
	protected void cleanPlayerFile() {
	}

	/**
	 * Saves the resume point only when the video has a non-empty id and recordPlayPosition is 1.
	 * The value is "over" after completion; otherwise it is the text of currentPosition, so 42000
	 * becomes "42000". Errors from stopping are logged so the screen still finishes on either
	 * path.
	 */
	protected void doBack(boolean isComplete) {
		String playHistory;
		if (isComplete) {
			playHistory = "over";
		} else {
			playHistory = currentPosition + "";
		}
		try {
			if (playerView != null) {
				playerView.stopPlayback2();
			}
		} catch (Exception e) {
			logger.e(e);
		}
		cleanPlayerFile();
		if (videoUrl != null && StringUtils.notNull(videoUrl.id)&&recordPlayPosition==1) {
			playExtendsResolver.update(true, videoUrl.id, playHistory);
			finish();
		} else {
			finish();
		}
	}

	protected void getScreenSize() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenHeight = mDisplay.getHeight();
		screenWidth = mDisplay.getWidth();
	}

	/**
	 * The bottom bar is left alone for live video, because it is never shown then.
	 */
	protected void hideController() {
		dissPopUpWindow();
		topBar.setVisibility(View.GONE);
		if (!isLive) {
			bottomBar.setVisibility(View.GONE);
		}
	}

	public boolean onError_2(int what,
			int extra) {
		return false;
	}

	/**
	 * Resets the position before doBack(true). That stores "over", so the next launch starts from
	 * the beginning instead of resuming.
	 */
	public void onCompletion_2() {
		currentPosition = -1;
		doBack(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setContentView(getLayout());
		// supportAcceleratedPlay defaults to 0, which hides the speed button.
		// supportRecordPlayPosition defaults to 1, which saves and restores the position.
		acceleratedPlay=getIntent().getIntExtra("supportAcceleratedPlay", 0);
		recordPlayPosition=getIntent().getIntExtra("supportRecordPlayPosition", 1);
		getIntent().getIntExtra("supportLocalPref", 1);
		videoUrl = (IVideoUrl) getIntent().getSerializableExtra("IVideoUrl");
		playExtendsResolver = new PlayExtendsResolver(this);
		// Without at least one source there is nothing to play, so the activity finishes before
		// any view is looked up.
		if (videoUrl == null || videoUrl.sources == null
				|| videoUrl.sources.isEmpty()) {
			logger.e("----currentVUrl-----is--null--");
			finish();
			return;
		} else {
			currentSource = videoUrl.sources.get(0);
		}

		topBar = findViewById(R.id.ll_top);
		loadingView = findViewById(R.id.playload);
		bottomBar = findViewById(R.id.ll_bottom);
		rightPanel = findViewById(R.id.ll_right);
		rightPanel.setVisibility(View.GONE);
		// For live video the bottom bar with the seek bar stays hidden, and hideController and
		// showController both skip it.
		isLive = getIntent().getBooleanExtra("islive", false);
		if (isLive) {
			bottomBar.setVisibility(View.GONE);
		}
		findViewById(R.id.backBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						doBack(false);
					}
				});
		playButton = (ImageView) findViewById(R.id.button_play);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				adjustStatusBarHeight();
			}
		});
		durationView = (TextView) findViewById(R.id.duration);
		playedView = (TextView) findViewById(R.id.has_played);
		TextView titleTv = (TextView) findViewById(R.id.text3);
		titleTv.setText(StringUtils.nullToString(videoUrl.title));

		// The subclass supplies and wires the player view, and every later player call goes
		// through playerView.
		playerView = getPlayerView();

		// 设置点击屏幕触发事件
		gestureDetector = new GestureDetector(simpleOnGestureListener);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setEnabled(true);

		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		getScreenSize();
		hideController();
		// Starts the tick chain now. Until onPrepared_2 sets isPrepared, ticks only count
		// elapsedTicks every 100 ms.
		startProgressUpdates();

		// The labelled block lets break skip the restore. No stored record, an empty value or
		// "over" leave currentPosition at -1, and so does a value that fails to parse. With
		// recording off, playback starts at 0.
		i: if (recordPlayPosition==1) {
			PlayExtends playExtes = playExtendsResolver
					.queryByVideoId(videoUrl.id);
			if (playExtes == null) {
				// 不续播
				break i;
			}
			String playHist = playExtes.getPlayHistory();
			if (StringUtils.isNull(playHist) || "over".equals(playHist)) {
				// 不续播
				break i;
			}
			try {
				currentPosition = Integer.parseInt(playHist);
			} catch (Exception e) {
				logger.e(e);
			}
		} else {
			currentPosition = 0;
		}
		// Must run before setMaLvName and jamesPlay, which use the quality label it binds.
		bindViews();
		setMaLvName(currentSource.name);
		jamesPlay(currentSource);
		logger.e("oncreate out");
	}

	@Override
	protected void onDestroy() {
		removeWatermark();
		initStatusAndTitleBar();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press is handled, so holding the key does not call
		// doBack again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dissPopUpWindow();
			doBack(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Cancels the pending progress tick while the screen is hidden. wasPlaying then records
		// whether onResume should restart playback.
		removeWatermark();
		if (playerView.isPlaying2()) {
			wasPlaying = true;
			playerView.pause2();
		}

		setPlayButtonDrable(true);

		dissPopUpWindow();

		super.onPause();
	}

	/**
	 * Sets isPrepared so ticks start reading the position, fits the video to the screen and sets
	 * the seek bar range to the value from getDuration2. Playback then starts from
	 * currentPosition, which is the restored point or -1.
	 */
	public void onPrepared_2() {
		logger.e("onPrepared");
		isPrepared = true;
		loadingView.setBackgroundDrawable(null);
		loadingView.setVisibility(View.GONE);

		setVideoScaleDefault();
		showController();

		int total = (int) playerView.getDuration2();
		logger.i(total);
		seekBar.setMax(total);
		PlayerUtils.setPlayTime(total, durationView);

		setPlayButtonDrable(false);
		logger.e("-----------currentPlayPosition---------------"
				+ currentPosition);
		playerView.start2(currentPosition);
	}

	@Override
	protected void onResume() {
		startProgressUpdates();

		// wasPlaying is set only by onPause. Playback restarts at the last ticked position only if
		// it was running when the screen was left; otherwise the player is paused.
		if (wasPlaying) {
			wasPlaying = false;
			playerView.start2(currentPosition);
			if (playerView.isPlaying2()) {
				setPlayButtonDrable(false);
			}
		} else {
			playerView.pause2();
		}

		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		// Falls back to default handling only for touches the gesture detector did not consume.
		return !handled ? super.onTouchEvent(event) : handled;
	}

	/**
	 * Needs malvLabel from bindViews. Local playback disables the quality label, and the status
	 * text switches between the offline and online strings.
	 */
	protected void setIsLocalPlayStatus(boolean isLocal) {
		malvLabel.setEnabled(!isLocal);
		TextView isLocalTv = (TextView) findViewById(R.id.isLocal);
		isLocalTv.setText((isLocal == true) ? ResUtils.getRes(this).getString(
				"cw_player_offline") : ResUtils.getRes(this).getString(
				"cw_player_online"));
	}

	protected void setMaLvName(String qualityName) {
		malvLabel.setText(qualityName);
	}

	/**
	 * True shows the play drawable and false shows the pause drawable.
	 */
	public void setPlayButtonDrable(boolean isPlaying) {
		if (isPlaying) {
			playButton.setImageResource(R.drawable.orm_widget_v_play_2_bg);
		} else {
			playButton.setImageResource(R.drawable.orm_widget_v_pause_2_bg);
		}
	}

	protected void setVideoScale(int width, int height) {
		ViewGroup.LayoutParams params = playerView.getLayoutParams();
		params.height = height;
		params.width = width;
		playerView.setLayoutParams(params);
	}

	/**
	 * Fits the video inside the screen, keeping its aspect ratio, by comparing cross products in
	 * integer math. For a 1920×1080 screen and a 640×480 video, 1920·480 = 921600 > 1080·640 =
	 * 691200, so width becomes 1080·640/480 = 1440 and the view is 1440×1080. Equal ratios, or a
	 * video size of 0, keep the full screen.
	 */
	protected void setVideoScaleDefault() {
		isFullScreen = false;
		int mediaWidth = playerView.getVideoWidth();
		int mediaHeight = playerView.getVideoHeight();
		int width = screenWidth;
		int height = screenHeight;

		if (mediaWidth > 0 && mediaHeight > 0) {
			if (width * mediaHeight > height * mediaWidth) {
				width = height * mediaWidth / mediaHeight;
			} else if (width * mediaHeight < height * mediaWidth) {
				height = width * mediaHeight / mediaWidth;
			}
		}
		setVideoScale(width, height);
	}

	/**
	 * Stretches to the screen size without regard to aspect ratio and adds the fullscreen window
	 * flag.
	 */
	protected void setVideoScaleFull() {
		isFullScreen = true;
		logger.e("screenWidth: " + screenWidth + " screenHeight: "
				+ screenHeight);
		setVideoScale(screenWidth, screenHeight);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void showSecondSeekBar(SeekBar seekBar) {
	}

	// 点击播放按钮时间触发
	private void adjustStatusBarHeight() {
		// Resuming restarts the progress tick and, when accelerated play is on, re-applies the
		// chosen speed. Pausing stops the tick first.
		if (isPaused) {
			startProgressUpdates();
			playerView.start2();
			if (acceleratedPlay != 0) {
				playerView.setPlaybackSpeed2(currentSpeed.second);
			}
			setPlayButtonDrable(false);
		} else {
			removeWatermark();
			playerView.pause2();
			setPlayButtonDrable(true);
		}

		isPaused = !isPaused;
	}

	/**
	 * The keyed integer tags 0, 1 and 2 identify the three panel slots for updateSourceColors. The
	 * plain tags set later never overwrite them.
	 */
	private void bindViews() {
		speedBtn = (TextView) findViewById(R.id.beisuBtn);
		malvLabel = (TextView) findViewById(R.id.malv2);
		highTv = (TextView) findViewById(R.id.h_tv);
		lowTv = (TextView) findViewById(R.id.l_tv);
		defaultTv = (TextView) findViewById(R.id.d_tv);
		if(acceleratedPlay == 0){
			speedBtn.setVisibility(View.GONE);
		}
		
		malvLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sourceMode = true;
				setSourceOptions();
				rightPanel.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.GONE);
				if (!isLive) {
					bottomBar.setVisibility(View.GONE);
				}
			}
		});
		speedBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sourceMode = false;
				setSpeedOptions();
				rightPanel.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.GONE);
				if (!isLive) {
					bottomBar.setVisibility(View.GONE);
				}
			}
		});
		highTv.setOnClickListener(sourceClickListener);
		highTv.setTag(R.string.aa_orm_tag_tag_bean, Integer.valueOf(0));
		lowTv.setOnClickListener(sourceClickListener);
		lowTv.setTag(R.string.aa_orm_tag_tag_bean, Integer.valueOf(1));
		defaultTv.setOnClickListener(sourceClickListener);
		defaultTv.setTag(R.string.aa_orm_tag_tag_bean, Integer.valueOf(2));
	}

	/**
	 * Fills the slots with 2.0, 1.5 and 1.0 speeds and highlights the one equal to currentSpeed;
	 * any other value highlights slot 2. The exact float compare works because the pairs hold
	 * these same literals.
	 */
	private void setSpeedOptions() {
		Pair<String, Float> hp = new Pair<String, Float>("X2.0", 2f);
		highTv.setText(hp.first);
		highTv.setTag(hp);
		highTv.setTextColor(getResources().getColor(R.color.orm_widget_ba_white));
		highTv.setVisibility(View.VISIBLE);

		Pair<String, Float> mp = new Pair<String, Float>("X1.5", 1.5f);
		lowTv.setText(mp.first);
		lowTv.setTag(mp);
		lowTv.setTextColor(getResources().getColor(R.color.orm_widget_ba_white));
		lowTv.setVisibility(View.VISIBLE);

		Pair<String, Float> dp = new Pair<String, Float>("X1.0", 1.0f);
		defaultTv.setText(dp.first);
		defaultTv.setTag(dp);
		defaultTv.setTextColor(getResources().getColor(
				R.color.player_right_pannel_blue));
		defaultTv.setVisibility(View.VISIBLE);
		float cs = currentSpeed.second.floatValue();
		updateSourceColors(cs == 2f ? 0 : (cs == 1.5f ? 1 : 2));
	}

	private void setSourceOptions() {
		highTv.setVisibility(View.GONE);
		lowTv.setVisibility(View.GONE);
		defaultTv.setVisibility(View.GONE);
		
		// Only the first three sources get a slot. The slot of the playing source is
		// highlighted.
		int i = 0;
		for (IVideoUrl.Source source : videoUrl.sources) {
			if(i==0){
				highTv.setVisibility(View.VISIBLE);
				highTv.setText(source.name);
				highTv.setTag(source);
				highTv.setTextColor(getResources().getColor(R.color.player_right_pannel_blue));
			}
			if(i==1){
				lowTv.setVisibility(View.VISIBLE);
				lowTv.setText(source.name);
				lowTv.setTag(source);
				lowTv.setTextColor(getResources().getColor(R.color.orm_widget_ba_white));
			}
			if(i==2){
				defaultTv.setVisibility(View.VISIBLE);
				defaultTv.setText(source.name);
				defaultTv.setTag(source);
				defaultTv.setTextColor(getResources().getColor(R.color.orm_widget_ba_white));
			}
			i++;
		}
		// A source at index 3 or later matches no slot, so none is highlighted.
		updateSourceColors(videoUrl.sources.indexOf(currentSource));
	}

	/**
	 * 拖动进度条的事件
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 停止拖动时发送延迟消息
			showController();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// 开始拖动时删除延迟消息
			initStatusAndTitleBar();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Every progress change, including setProgress from the tick itself, restarts the tick
			// chain with a 2-second delay before calling the subclass hook.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 2000);
			AbsPlayerActivity.this.onProgressChanged_2(seekBar, progress, fromUser);
		}
	};

	// 点击手机屏幕时的监听器
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) { // 当双击屏幕时触发的事件
			// Gestures are ignored while the loading view is visible.
			if (loadingView.getVisibility() != View.VISIBLE) {
				if (isFullScreen) {
					setVideoScaleDefault();
				} else {
					setVideoScaleFull();
				}
				// Hiding and then showing re-shows the bars and restarts the 6-second auto-hide
				// timer.
				hideController();
				showController();
				return true;
			} else {
				return false;
			}

		}

		@Override
		public void onLongPress(MotionEvent e) {
			// 当长按屏幕事件时进行
			if (loadingView.getVisibility() != View.VISIBLE) {
				adjustStatusBarHeight();
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// 当手指离开屏幕时触发
			if (topBar.getVisibility() != View.GONE) {
				Rect botttomRect = new Rect();
				bottomBar.getGlobalVisibleRect(botttomRect);
				Rect topRect = new Rect();
				topBar.getGlobalVisibleRect(topRect);
				// A tap inside either bar keeps the bars up and restarts the hide timer; a tap
				// elsewhere hides them.
				if (botttomRect.contains((int) e.getX(), (int) e.getY())
						|| topRect.contains((int) e.getX(), (int) e.getY())) {
					showController();
				} else {
					hideController();
				}
			} else {
				showController();
			}

			return true;
		}
	};

	/**
	 * Cancels any pending hide first, so each call leaves one hide message, due 6 seconds later.
	 * It also dismisses the side panel.
	 */
	private void showController() {
		initStatusAndTitleBar();
		topBar.setVisibility(View.VISIBLE);
		if (!isLive) {
			bottomBar.setVisibility(View.VISIBLE);
		}
		loadingView.setVisibility(View.GONE);
		handler.sendEmptyMessageDelayed(1, 6000);
		rightPanel.setVisibility(View.GONE);
	}

	/**
	 * Removing before sending keeps repeated calls from stacking a second tick chain.
	 */
	private void startProgressUpdates() {
		removeWatermark();
		handler.sendEmptyMessage(0);
	}

	private void removeWatermark() {
		handler.removeMessages(0);
	}

	/**
	 * Colours slot i with the panel colour and the others white. Values outside 0 to 2 leave all
	 * three white.
	 */
	private void updateSourceColors(int i) {
		highTv.setTextColor(i == 0 ? getResources().getColor(
				R.color.player_right_pannel_blue) : getResources().getColor(
				R.color.orm_widget_ba_white));
		lowTv.setTextColor(i == 1 ? getResources().getColor(
				R.color.player_right_pannel_blue) : getResources().getColor(
				R.color.orm_widget_ba_white));
		defaultTv.setTextColor(i == 2 ? getResources().getColor(
				R.color.player_right_pannel_blue) : getResources().getColor(
				R.color.orm_widget_ba_white));
	}

	// 取消自动隐藏控制栏的延迟消息
	private void initStatusAndTitleBar() {
		handler.removeMessages(1);

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Before preparation the tick only counts elapsedTicks and repeats every 100 ms.
				// After it, the tick repeats every second and updates the bar and label only while
				// playing.
				if (isPrepared) {
					if (playerView.isPlaying2()) {
						currentPosition = (int) playerView.getCurrentPosition2();
						seekBar.setProgress(currentPosition);
						showSecondSeekBar(seekBar);
						PlayerUtils.setPlayTime(currentPosition,
								playedView);
					}
					sendEmptyMessageDelayed(0, 1000);
				} else {
					elapsedTicks = elapsedTicks + tickInterval;
					sendEmptyMessageDelayed(0, 100);
				}

				break;
			case 1:
				// Message 1 is the delayed auto-hide posted by showController.
				hideController();
				break;
			default:
				break;
			}
		}
	};
}
