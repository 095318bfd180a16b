package com.zaldavan.orm.lib.cibase.player.play;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.lib.cibase.player.SysPlayerActivity;
import com.zaldavan.orm.lib.cibase.player.cache.IVideoUrl;

import java.util.Locale;

public class PlayerUtils {

	/**
	 * Shows a time in ms as mm:ss, or h:mm:ss from one hour on.
	 */
	public static void setPlayTime(int time, TextView textView) {
		int totalSeconds = Math.max(time, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			textView.setText(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
		} else {
			textView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
		}
	}

	/**
	 * Plays a local file in SysPlayerActivity as the only source of the video videoId. extra and
	 * size are not read by the system player. isLive 1 hides the progress bar.
	 */
	public static void doOfflinePlay(Activity activity, String videoId, String title, String path, Object extra, long size,
			int supportAcceleratedPlay, int supportRecordPlayPosition, int isLive, int supportLocalPref) {
		IVideoUrl videoUrl = new IVideoUrl();
		videoUrl.id = videoId;
		videoUrl.title = title;
		IVideoUrl.Source source = new IVideoUrl.Source();
		source.name = ResUtils.getRes(activity).getString("cw_player_offline");
		source.url = path;
		videoUrl.sources.add(source);

		Intent intent = new Intent(activity, SysPlayerActivity.class);
		intent.putExtra("IVideoUrl", videoUrl);
		intent.putExtra("supportAcceleratedPlay", supportAcceleratedPlay);
		intent.putExtra("supportRecordPlayPosition", supportRecordPlayPosition);
		intent.putExtra("supportLocalPref", supportLocalPref);
		intent.putExtra("islive", isLive == 1);
		activity.startActivity(intent);
	}
}
