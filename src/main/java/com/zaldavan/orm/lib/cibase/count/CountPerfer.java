/*
 * Persists the counter's settings in one SharedPreferences file, named after the package with an
 * "ormc_" prefix: server URL, user id, channel, two upload intervals and the time each upload
 * stream last started. Each setter commits synchronously, so the value is on disk before the call
 * returns.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class CountPerfer
{
	private SharedPreferences prefs;
	/**
	 * Built by the first getInstance call and reused afterwards, so the context passed to any
	 * later call is ignored.
	 */
	private static CountPerfer instance;

	private CountPerfer(Context context)
	{
		prefs = context.getSharedPreferences("ormc_" + context.getPackageName(), Context.MODE_APPEND);
	}

	public static CountPerfer getInstance(Context context)
	{
		if (instance == null)
			instance = new CountPerfer(context);
		return instance;
	}

	public void setServerUrl(String url)
	{
		Editor editor = prefs.edit();
		editor.putString("serverUrl", url);
		editor.commit();
	}

	public void setUserId(String userId)
	{
		Editor editor = prefs.edit();
		editor.putString("userId", userId);
		editor.commit();
	}

	public int getTime1()
	{
		// Both intervals read as 0 until a value is stored; OrmCount.setTime treats 0 as turning
		// that stream's periodic upload off.
		return prefs.getInt("time1", 0);
	}

	public int getTime2()
	{
		return prefs.getInt("time2", 0);
	}

	public String getUserId()
	{
		return prefs.getString("userId", "");
	}

	public void setTime2(int time)
	{
		Editor editor = prefs.edit();
		editor.putInt("time2", time);
		editor.commit();
	}

	public long getLastTime2()
	{
		return prefs.getLong("lastTime2", 0);
	}

	public void setChannel(String channel)
	{
		Editor editor = prefs.edit();
		editor.putString("channel", channel);
		editor.commit();
	}

	public long getLastTime1()
	{
		return prefs.getLong("lastTime1", 0);
	}

	public String getChannel()
	{
		// Without a stored channel the literal "defalut" is returned.
		return prefs.getString("channel", "defalut");
	}

	public void setLastTime2(long time)
	{
		Editor editor = prefs.edit();
		editor.putLong("lastTime2", time);
		editor.commit();
	}

	public void setTime1(int time)
	{
		Editor editor = prefs.edit();
		editor.putInt("time1", time);
		editor.commit();
	}

	public void setLastTime1(long time)
	{
		Editor editor = prefs.edit();
		editor.putLong("lastTime1", time);
		editor.commit();
	}
}
