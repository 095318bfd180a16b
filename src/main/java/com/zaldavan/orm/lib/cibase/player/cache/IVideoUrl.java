package com.zaldavan.orm.lib.cibase.player.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A video handed to the player under the extra "IVideoUrl": the id keys the saved play position,
 * the first source plays first.
 */
public class IVideoUrl implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public List<Source> sources = new ArrayList<Source>();

	public static class Source implements Serializable {
		private static final long serialVersionUID = 1L;

		public String name;
		public String url;
	}
}
