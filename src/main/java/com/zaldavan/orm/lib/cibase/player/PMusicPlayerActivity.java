/*
 * Turns a list of audio file paths from the intent into an IVideoUrl, so the inherited system
 * player plays them starting at the chosen index.
 */
package com.zaldavan.orm.lib.cibase.player;

import android.os.Bundle;

import com.zaldavan.orm.lib.cibase.player.cache.IVideoUrl;

import java.io.File;

/**
 * Handles the action com.zaldavan.orm.lib.ci.action.PMusicPlayerActivity (extras "audioList",
 * "fileIndex"): the files become the sources of the system player, the chosen one first.
 */
public class PMusicPlayerActivity extends SysPlayerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String[] audioList = getIntent().getStringArrayExtra("audioList");
		if (audioList != null && audioList.length > 0) {
			int fileIndex = getIntent().getIntExtra("fileIndex", 0);
			IVideoUrl videoUrl = new IVideoUrl();
			for (int i = 0; i < audioList.length; i++) {
				IVideoUrl.Source source = new IVideoUrl.Source();
				// Rotates the list to start at fileIndex: with 3 files and index 1 the order is 1,
				// 2, 0, and index 4 wraps to start at 1 as well.
				source.url = audioList[(fileIndex + i) % audioList.length];
				source.name = new File(source.url).getName();
				videoUrl.sources.add(source);
			}
			videoUrl.id = videoUrl.sources.get(0).url;
			videoUrl.title = videoUrl.sources.get(0).name;
			// Set before super.onCreate so the extra is already in the intent when the parent's
			// creation runs; the id and title come from the first source.
			getIntent().putExtra("IVideoUrl", videoUrl);
		}
		super.onCreate(savedInstanceState);
	}
}
