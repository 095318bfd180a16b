package com.zaldavan.orm.lib.cibase.player.cache;

/**
 * Saved playing state of one video: the last position in ms, or "over" once it played to the end.
 */
public class PlayExtends {
	public String videoId;
	public String playHistory;

	public String getPlayHistory() {
		return playHistory;
	}
}
